/*
 * Plain holders for wave samples and ECG frames passed to callbacks, plus a volatile flag that one
 * thread sets and another polls.
 */
package com.fennolor.base;

import java.util.ArrayList;
import java.util.List;

public class BaseDate {

	/** Set when the device's version frame has been read; QueryDeviceVer resends until then. */
	public static volatile boolean isReadVer = false;

	/** One sample of a wave and its flag bit. */
	public static class Wave {
		public int data;
		public int flag;
	}

	/** One ECG real-time frame: its number and its samples. */
	public static class ECGData {
		public int frameNum;
		public List<Wave> data = new ArrayList<Wave>();
	}
}
