/*
 * Stand-in for the spot-check monitor, the device at the far end of the SDK's link. It is not the
 * device: it sends only the frames that it is given, and prints the command frames that it gets.
 */
package monitor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

public class Monitor {

	private final ArrayDeque<byte[]> outgoing = new ArrayDeque<byte[]>();

	/** Hands the SDK the bytes of the next write, as many as fit; 0 when none are waiting. */
	public synchronized int read(byte[] buffer) {
		byte[] chunk = outgoing.poll();
		if (chunk == null) {
			return 0;
		}
		int cnt = Math.min(chunk.length, buffer.length);
		System.arraycopy(chunk, 0, buffer, 0, cnt);
		if (cnt < chunk.length) {
			byte[] rest = new byte[chunk.length - cnt];
			System.arraycopy(chunk, cnt, rest, 0, rest.length);
			outgoing.push(rest);
		}
		return cnt;
	}

	/** Takes the SDK's command frames and prints each decoded, with whether its check holds. */
	public void write(byte[] data) {
		int pos = 0;
		while (pos + 4 < data.length && (data[pos] & 0xFF) == 0xAA && data[pos + 1] == 0x55) {
			int len = data[pos + 3] & 0xFF;
			int end = Math.min(pos + len + 3, data.length - 1);
			int sum = 0;
			StringBuilder payload = new StringBuilder();
			for (int i = pos + 2; i < end; i++) {
				sum += data[i];
				if (i > pos + 4) {
					payload.append(String.format(" %02X", data[i]));
				}
			}
			System.out.println(String.format("monitor got: token %02X type %02X payload [%s] check %s",
					data[pos + 2], data[pos + 4], payload.toString().trim(),
					(sum & 0xFF) == (data[end] & 0xFF) ? "ok" : "WRONG"));
			pos = end + 1;
		}
		if (pos < data.length) {
			System.out.println("monitor got " + (data.length - pos) + " bytes that begin no frame");
		}
	}

	/**
	 * Queues a line of hex: "TOKEN TYPE payload..." framed with AA 55, LEN and CHECK; frames split
	 * by '|' go out as one write; a line that starts with "raw" goes out byte for byte.
	 */
	public synchronized void send(String line) {
		line = line.trim();
		byte[] chunk;
		if (line.startsWith("raw")) {
			chunk = hex(line.substring(3));
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String part : line.split("\\|")) {
				byte[] body = hex(part);
				int sum = body[0] + body.length;
				out.write(0xAA);
				out.write(0x55);
				out.write(body[0]);
				out.write(body.length);
				for (int i = 1; i < body.length; i++) {
					out.write(body[i]);
					sum += body[i];
				}
				out.write(sum);
			}
			chunk = out.toByteArray();
		}
		outgoing.add(chunk);
	}

	private static byte[] hex(String text) {
		String[] parts = text.trim().split("\\s+");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
