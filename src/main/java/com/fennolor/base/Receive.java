/*
 * Polls the reader in a loop, sleeping 10 ms when nothing arrived, and appends each read to the
 * static queue. A read of -1 or an I/O failure ends the thread and reports OnConnectLose, unless
 * Stop was called first.
 */
package com.fennolor.base;

import com.fennolor.SpotCheck.ISpotCheckCallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the link into originalData, the queue that AnalyseData parses. While paused, what is read
 * is dropped.
 */
public class Receive extends BaseThread {

	/**
	 * Static, so every Receive and the parser share one queue; the tests clear it between cases.
	 */
	public static Vector<Byte> originalData = new Vector<Byte>();

	private Ireader reader;
	private ISpotCheckCallBack callBack;

	public Receive(Ireader reader, ISpotCheckCallBack callBack) {
		this.reader = reader;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			while (!stop) {
				int cnt = reader.read(buffer);
				if (cnt < 0) {
					throw new IOException("link closed");
				}
				if (cnt == 0) {
					sleep(10);
				} else if (!pause) {
					// One read goes in at once, so the analyse thread sees it whole.
					List<Byte> bytes = new ArrayList<Byte>(cnt);
					for (int i = 0; i < cnt; i++) {
						bytes.add(buffer[i]);
					}
					originalData.addAll(bytes);
				}
			}
		} catch (IOException | InterruptedException e) {
			// After Stop, a failing read during teardown stays silent.
			if (!stop) {
				callBack.OnConnectLose();
			}
		}
	}
}
