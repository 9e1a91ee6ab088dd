/*
 * Static helpers build command frames and add them to one static queue. The running instance takes
 * them off with a 50 ms poll, logs each if bPrint is set, and writes it to the sender, so frames
 * go out in the order they were queued. Frames queued while no instance runs stay for the next
 * one. A send failure or interrupt ends the loop and reports OnConnectLose unless Stop came first.
 */
package com.fennolor.SpotCheck;

import android.util.Log;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Isender;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the command frames that the static methods queue, in order, through the app's sender.
 * Frame: AA 55 TOKEN LEN TYPE payload CHECK, LEN = payload + 2, CHECK = low byte of the sum of
 * TOKEN, LEN, TYPE and the payload.
 */
public class SpotSendCMDThread extends BaseThread {

	private static final String TAG = "sdk";

	/** When true, each frame received and sent is logged. */
	public static boolean bPrint = false;

	/**
	 * Static, so it is shared by all instances and outlives any one thread; app threads add while
	 * the send thread polls.
	 */
	private static final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

	private Isender sender;
	private ISpotCheckCallBack callBack;

	public SpotSendCMDThread(Isender sender, ISpotCheckCallBack callBack) {
		this.sender = sender;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		try {
			while (!stop) {
				// Stop only sets a flag and does not interrupt, so this timeout bounds how long
				// the loop takes to notice it, about 50 ms.
				byte[] frame = frames.poll(50, TimeUnit.MILLISECONDS);
				if (frame != null) {
					sendLog(frame);
					sender.send(frame);
				}
			}
		} catch (IOException | InterruptedException e) {
			if (!stop) {
				callBack.OnConnectLose();
			}
		}
	}

	private static void sendCMD(int token, int type, int... payload) {
		byte[] frame = new byte[payload.length + 6];
		frame[0] = (byte) 0xAA;
		frame[1] = 0x55;
		frame[2] = (byte) token;
		// QueryBPStatus gives AA 55 41 02 01 44: LEN 2 covers TYPE and CHECK, and 0x41 + 0x02 +
		// 0x01 = 0x44.
		frame[3] = (byte) (payload.length + 2);
		frame[4] = (byte) type;
		int check = token + payload.length + 2 + type;
		for (int i = 0; i < payload.length; i++) {
			frame[5 + i] = (byte) payload[i];
			check += payload[i];
		}
		// The cast keeps the low byte of the sum; payload ints are likewise cut to their low byte.
		frame[frame.length - 1] = (byte) check;
		frames.add(frame);
	}

	private static void sendLog(byte[] frame) {
		if (!bPrint)
			return;
		String st = "";
		for (byte b : frame) {
			// Lowercase hex with a trailing space, e.g. "send->aa 55 71 02 01 74 ".
			st += String.format("%02x", b) + " ";
		}
		Log.d(TAG, "send->" + st);
	}

	public static void SendCMDID() {
		sendCMD(0x51, 0x01);
	}

	public static void SendStartMeasure() {
		sendCMD(0x40, 0x01);
	}

	public static void SendStopMeasure() {
		sendCMD(0x40, 0x02);
	}

	public static void SetNIBPMode(int mode) {
		sendCMD(0x40, 0x03, mode);
	}

	public static void QueryBPStatus() {
		sendCMD(0x41, 0x01);
	}

	public static void QuerySPO2Status() {
		sendCMD(0x54, 0x01);
	}

	public static void QueryTEMPStatus() {
		sendCMD(0x71, 0x01);
	}

	public static void QueryGULStatus() {
		sendCMD(0xE1, 0x01);
	}

	public static void SendStartECG() {
		sendCMD(0x30, 0x01);
	}

	public static void SendStopECG() {
		sendCMD(0x30, 0x02);
	}

	public static void SendCMDECGVer() {
		sendCMD(0x31, 0x01);
	}

	public static void SendReissueECGPack() {
		sendCMD(0x32, 0x02);
	}

	/** Answers the device's request for the date and time: yy (year - 2000) MM dd HH mm ss. */
	public static void SendDateAndTime() {
		Calendar now = Calendar.getInstance();
		// Six payload bytes make LEN 8, so the frame starts AA 55 FF 08 03; Calendar.MONTH counts
		// from 0, hence + 1.
		sendCMD(0xFF, 0x03, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));
	}
}
