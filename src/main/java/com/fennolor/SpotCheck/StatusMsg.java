/*
 * Static state shared across the whole process: the ECG status values and wave list that the SDK
 * and the app both read and write, and two tables that map either NIBP module's error number onto
 * one common code.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;

import java.util.List;
import java.util.Vector;

/**
 * The ECG state shared by the SDK and the app, and the blood-pressure error tables.
 */
public class StatusMsg {

	/** 8193 measurement started, 8194 real-time data, 8198 measurement ended. */
	public static int ECG_MEAUSESTATE;

	/** 1 analog output channel, 2 pulse-rate channel. */
	public static int ECG_DEVICE_STATUS;

	/** The ECG wave of the current measurement, filled by an app that draws it. */
	public static List<BaseDate.Wave> ECGWAVE = new Vector<BaseDate.Wave>();

	/**
	 * Clears in place rather than replacing the list, so a held reference sees the same object;
	 * the tests expect Continue to call for this.
	 */
	public static void cleanECGWAVE() {
		ECGWAVE.clear();
	}

	/*
	 * The error codes that OnGetNIBPResult reports, indexed by the error number of the module (bit 7
	 * of the result byte tells which of the two modules' numbering is used). 10 is a good result.
	 */
	public static final int[] NIBP_ERROR_0 = {
			0, // 0: unknown error
			1, // 1: cuff loose or not connected
			2, // 2: air leak
			3, // 3: pressure over the limit
			4, // 4: pulse too weak to measure
			5, // 5: movement or interference
			6, // 6: result out of the measuring range
			7, // 7: measurement took too long
			8, // 8: module fault
	};

	/**
	 * Maps the second module's numbering onto NIBP_ERROR_0's codes: index 1 gives 4, which
	 * NIBP_ERROR_0 also uses for pulse too weak.
	 */
	public static final int[] NIBP_ERROR_1 = {
			0, // 0: unknown error
			4, // 1: pulse too weak to measure
			1, // 2: cuff loose or not connected
			2, // 3: air leak
			5, // 4: movement or interference
			3, // 5: pressure over the limit
			7, // 6: measurement took too long
			6, // 7: result out of the measuring range
			8, // 8: module fault
	};
}
