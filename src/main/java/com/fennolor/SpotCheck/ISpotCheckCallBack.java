/*
 * Callback interface through which parsed device frames reach the app, one method per kind of
 * frame. Both the tests and the example implement it with a reflective proxy that records or
 * prints each call, so every method must stay void.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;

import java.util.List;

/**
 * What the app gets from the monitor, one call a reading.
 */
public interface ISpotCheckCallBack {

	/** A read from or a send to the link failed. */
	void OnConnectLose();

	void OnGetDeviceName(String name);

	/**
	 * The tests expect the payload 23 12 31 to arrive as "1.2", "2.3", 1, 3, with the two versions
	 * as dotted strings.
	 */
	void OnGetDeviceVer(String hardVer, String softVer, int func, int sb);

	void onCustomUserId(String userId);

	void onIAP_version(int hardVer, int softVer, byte chip);

	void OnGetPowerOff();

	void NIBP_StartStaticAdjusting();

	void OnGetNIBPAction(int action);

	void OnGetNIBPStatus(int status, int topMajor, int topMinor, int preMajor, int preMinor);

	void OnGetNIBPRealTime(boolean flag, int pressure);

	/** code is 10 for a good result, else one of StatusMsg.NIBP_ERROR_0 / NIBP_ERROR_1. */
	void OnGetNIBPResult(boolean flag, int pr, int map, int sys, int dia, int grade, int code);

	void OnGetSpO2Action(int action);

	void OnGetSpO2Status(int status, int hardMajor, int hardMinor, int softMajor, int softMinor);

	void OnGetSpO2Wave(List<BaseDate.Wave> wave);

	/**
	 * The tests expect pi 1.5 from the byte 15 and pr 300 from 2C 01, low byte first.
	 */
	void OnGetSpO2Param(int spo2, int pr, float pi, boolean status, int mode);

	void OnGetTMPAction(int action);

	void OnGetTmpStatus(int status, int hardMajor, int hardMinor, int softMajor, int softMinor);

	/** code: 0 a reading, 1 below the range, 2 above it. */
	void OnGetTmp(boolean measuring, boolean probeOn, float tmp, int probeStatus, int code);

	void onGetTMP_Mode(int pos, int unit);

	void OnGetGLUAction(int action);

	void OnGetGluStatus(int status, int hardMajor, int hardMinor, int softMajor, int softMinor);

	/** code: 0 a reading, 1 or 2 a status with no value; unit: 0 mmol/L, 1 mg/dl. */
	void OnGetGlu(float glu, int code, int unit);

	void OnGetUA(float ua, int code);

	void OnGetCHOL(int chol, int code);

	void OnSetGLU_DeviviceType(int type);

	void OnGetGLU_DeviceType(int type);

	void OnGetECGAction(int action);

	void OnGetECGVer(String hardVer, String softVer);

	/**
	 * The example appends data's samples to StatusMsg.ECGWAVE here; the ecgFrames test expects the
	 * frames ending with the ECG stop frame to leave that list empty.
	 */
	void OnGetECGRealTime(BaseDate.ECGData data, int hr, boolean pace, int max);

	void OnGetECGResult(int score, int hr);

	void onGetECGGain(int gain, int unitCount);
}
