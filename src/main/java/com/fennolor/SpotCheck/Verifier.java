/*
 * Scans from the head, removing bytes that cannot start a frame and whole frames whose check
 * fails. It counts valid frames lying back to back and stops at an incomplete one or the end.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseProtocol;

import java.util.Vector;

/**
 * Finds the whole frames at the head of the queue: AA 55 TOKEN LEN TYPE payload CHECK, where LEN
 * counts TYPE, the payload and CHECK, and CHECK is the low byte of the sum of TOKEN, LEN, TYPE and
 * the payload.
 */
public class Verifier extends BaseProtocol {

	@Override
	public int checkIntactCnt(Vector<Byte> data) {
		int cnt = 0;
		int pos = 0;
		while (data.size() > pos) {
			// Bytes that begin no frame are dropped.
			if ((data.get(pos) & 0xFF) != 0xAA
					|| (data.size() > pos + 1 && (data.get(pos + 1) & 0xFF) != 0x55)
					|| (data.size() > pos + 3 && (data.get(pos + 3) & 0xFF) < 2)) {
				data.remove(pos);
				continue;
			}
			// A frame not yet whole waits for the next pass.
			if (data.size() < pos + 4 || data.size() < pos + (data.get(pos + 3) & 0xFF) + 4) {
				break;
			}
			// end indexes CHECK: for AA 55 E4 02 02 E8, LEN is 2, so end is pos + 5.
			int end = pos + (data.get(pos + 3) & 0xFF) + 3;
			int check = 0;
			for (int i = pos + 2; i < end; i++) {
				// Bytes add as signed values, but only the low byte is compared: E4 (-28) + 2 + 2
				// = -24, low byte E8.
				check += data.get(i);
			}
			if ((check & 0xFF) == (data.get(end) & 0xFF)) {
				cnt++;
				pos = end + 1;
			} else {
				// A frame with a wrong check is dropped whole.
				data.subList(pos, end + 1).clear();
			}
		}
		return cnt;
	}
}
