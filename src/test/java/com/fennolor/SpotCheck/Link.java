/*
 * Shared test fixture. Queued chunks come out one per read, sent frames are kept as uppercase
 * spaced hex, and each callback is kept as its name and formatted arguments. parse skips the
 * reader thread by writing straight to Receive.originalData and running one analyse pass. await
 * polls a condition for about two seconds.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.base.Receive;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The tests' end of the SDK: a reader that yields queued chunks, a sender that records each frame
 * in hex, and a callback that records each call as "Name[arg, ...]".
 */
class Link {

	final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
	final List<String> sent = new CopyOnWriteArrayList<String>();
	/**
	 * CopyOnWriteArrayList because the SDK's threads append while the test thread reads and
	 * compares.
	 */
	final List<String> calls = new CopyOnWriteArrayList<String>();

	/**
	 * Returns 0 when the queue is empty, which Receive treats as nothing yet; each chunk must fit
	 * the 1024-byte buffer Receive passes in.
	 */
	final Ireader reader = buffer -> {
		byte[] chunk = incoming.poll();
		if (chunk == null) {
			return 0;
		}
		System.arraycopy(chunk, 0, buffer, 0, chunk.length);
		return chunk.length;
	};

	final Isender sender = data -> sent.add(hex(data));

	final ISpotCheckCallBack callBack = (ISpotCheckCallBack) Proxy.newProxyInstance(
			ISpotCheckCallBack.class.getClassLoader(), new Class<?>[] {ISpotCheckCallBack.class},
			(proxy, method, args) -> {
				List<Object> values = new ArrayList<Object>();
				for (int i = 0; args != null && i < args.length; i++) {
					values.add(text(args[i]));
				}
				// List.toString gives the bracketed form, so a call with no arguments records
				// OnGetPowerOff[].
				calls.add(method.getName() + values);
				return null;
			});

	/** AA 55 TOKEN LEN TYPE payload CHECK from TOKEN TYPE payload. */
	static byte[] frame(int... body) {
		// frame(0xD0, 0x01) gives AA 55 D0 02 01 D3: LEN is body.length, and CHECK is D0 + 02 +
		// 01.
		byte[] frame = new byte[body.length + 4];
		frame[0] = (byte) 0xAA;
		frame[1] = 0x55;
		frame[2] = (byte) body[0];
		frame[3] = (byte) body.length;
		int check = body[0] + body.length;
		for (int i = 1; i < body.length; i++) {
			frame[3 + i] = (byte) body[i];
			check += body[i];
		}
		frame[frame.length - 1] = (byte) check;
		return frame;
	}

	/** Puts the chunks on the queue that AnalyseData parses, and parses them in one pass. */
	List<String> parse(AnalyseData analyse, byte[]... chunks) throws Exception {
		for (byte[] chunk : chunks) {
			for (byte b : chunk) {
				Receive.originalData.add(b);
			}
		}
		analyse.analyse();
		// Returns the one calls list, so results accumulate across parse calls on the same Link.
		return calls;
	}

	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b));
		}
		return sb.toString();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 tries 10 ms apart, about two seconds, then a final check that fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waves become value/flag strings and lists stay lists, so comparisons read like [16/0, 64/1].
	 */
	private static Object text(Object arg) {
		if (arg instanceof BaseDate.Wave) {
			return ((BaseDate.Wave) arg).data + "/" + ((BaseDate.Wave) arg).flag;
		} else if (arg instanceof BaseDate.ECGData) {
			return ((BaseDate.ECGData) arg).frameNum + " " + text(((BaseDate.ECGData) arg).data);
		} else if (arg instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>) arg) {
				list.add(text(o));
			}
			return list;
		}
		return arg;
	}
}
