/*
 * Puts hand-built frames on the static Receive.originalData queue and runs one AnalyseData pass on
 * the test thread, with no reader or sender threads involved. Each test then compares the recorded
 * callback strings. Because that queue and several StatusMsg and BaseDate fields are static, setUp
 * empties the queue and each test resets any flag it depends on.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;
import com.fennolor.base.Receive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fennolor.SpotCheck.Link.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The device's frames as AnalyseData parses them, one pass at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyseDataTest {

	private Link link;
	private AnalyseData analyse;

	@Before
	public void setUp() {
		// The queue is static and can still hold bytes from an earlier test, such as the partial
		// frame that the verifier test leaves.
		Receive.originalData.clear();
		link = new Link();
		// Built only on the callback and driven by direct analyse calls, never started as a
		// thread.
		analyse = new AnalyseData(link.callBack);
	}

	@Test
	public void bloodPressureFrames() throws Exception {
		assertEquals(Arrays.asList("OnGetNIBPAction[1]", "NIBP_StartStaticAdjusting[]",
				"OnGetNIBPStatus[0, 3, 4, 1, 2]", "OnGetNIBPRealTime[true, 120]",
				"OnGetNIBPResult[true, 72, 93, 120, 80, 2, 10]"),
				link.parse(analyse, frame(0x40, 0x01), frame(0x40, 0x04), frame(0x41, 0x01, 0x00, 0x12, 0x34),
						frame(0x42, 0x01, 0x10, 0x78), frame(0x43, 0x01, 0x80, 0x78, 0x5D, 0x50, 0x48)));
	}

	@Test
	public void spo2Frames() throws Exception {
		// Clearing the static flag lets the final assertion show that the 0x51 frame sets it.
		BaseDate.isReadVer = false;
		// The wave bytes 10 and C0 are expected as 16/0 and 64/1, so bit 7 is the flag and the low
		// seven bits the value; pr 300 comes from 2C 01, low byte first.
		assertEquals(Arrays.asList("OnGetSpO2Action[1]", "OnGetDeviceVer[1.2, 2.3, 1, 3]",
				"OnGetSpO2Wave[[16/0, 64/1]]", "OnGetSpO2Param[98, 300, 1.5, true, 2]",
				"OnGetSpO2Status[0, 1, 0, 1, 2]"),
				link.parse(analyse, frame(0x50, 0x01, 0x01), frame(0x51, 0x01, 0x23, 0x12, 0x31),
						frame(0x52, 0x01, 0x10, 0xC0), frame(0x53, 0x01, 98, 0x2C, 0x01, 15, 0x80),
						frame(0x54, 0x01, 0x00, 0x12, 0x10)));
		assertTrue(BaseDate.isReadVer);
	}

	@Test
	public void temperatureFrames() throws Exception {
		assertEquals(Arrays.asList("OnGetTMPAction[0]", "OnGetTmpStatus[0, 1, 0, 1, 1]",
				"OnGetTmp[true, true, 36.5, 0, 0]", "onGetTMP_Mode[2, 1]", "OnGetTMPAction[2]"),
				link.parse(analyse, frame(0x70, 0x01, 0x00), frame(0x71, 0x01, 0x00, 0x11, 0x10),
						frame(0x72, 0x01, 0x00, 0x02, 0x8A), frame(0x72, 0x01, 0x21), frame(0x70, 0x02)));
	}

	@Test
	public void probeOffTemperatureLeavesTheNextFrameAligned() throws Exception {
		// The probe-off frame gives no OnGetTmp at all, and the empty queue shows that its reading
		// bytes were still consumed.
		assertEquals(Arrays.asList("OnGetTMPAction[2]"),
				link.parse(analyse, frame(0x72, 0x01, 0x10, 0x02, 0x8A), frame(0x70, 0x02)));
		assertTrue(Receive.originalData.isEmpty());
	}

	@Test
	public void temperatureLowAndHighCodes() throws Exception {
		// 199 is under 32.0 and 1300 is 43.0: each reported with its code and no reading.
		link.parse(analyse, frame(0x72, 0x01, 0x80, 0x00, 0xC7));
		link.parse(new AnalyseData(link.callBack), frame(0x72, 0x01, 0x00, 0x05, 0x14));
		link.parse(new AnalyseData(link.callBack), frame(0x72, 0x01, 0x00, 0x00, 0xC8));
		// 0x00C8 is 200 tenths, so 32.0 is a reading with code 0; the first byte 0x80 makes
		// measuring false.
		assertEquals(Arrays.asList("OnGetTmp[false, true, 0.0, 0, 1]", "OnGetTmp[true, true, 0.0, 0, 2]",
				"OnGetTmp[true, true, 32.0, 0, 0]"), link.calls);
	}

	@Test
	public void glucoseFrames() throws Exception {
		// BCD: 0x05 0x67 is 56.7 mmol/L.
		assertEquals(Arrays.asList("OnGetGlu[56.7, 0, 0]", "OnGetUA[50.0, 1]", "OnGetCHOL[180, 1]",
				"OnGetGLUAction[1]", "OnGetGLUAction[2]", "OnGetGLU_DeviceType[3]",
				"OnGetGluStatus[0, 1, 0, 1, 2]", "OnSetGLU_DeviviceType[1]", "OnGetGLU_DeviceType[2]"),
				link.parse(analyse, frame(0x73, 0x01, 0x00, 0x05, 0x67), frame(0xE2, 0x02, 0x00, 0x01, 0xF4),
						frame(0xE2, 0x03, 0x00, 0x00, 0xB4), frame(0xE0, 0x01, 0x01), frame(0xE0, 0x02, 0x03),
						frame(0xE1, 0x01, 0x00, 0x12, 0x10), frame(0xE3, 0x01), frame(0xE4, 0x02)));
		// mg/dl is a plain big-endian number, in the 0xE2 result frame too.
		link.calls.clear();
		assertEquals(Arrays.asList("OnGetGlu[300.0, 0, 1]"),
				link.parse(new AnalyseData(link.callBack), frame(0xE2, 0x01, 0x01, 0x01, 0x2C)));
	}

	@Test
	public void ecgFrames() throws Exception {
		// A stale sample goes in first so that the end can show this frame sequence empties
		// ECGWAVE.
		StatusMsg.ECGWAVE.add(new BaseDate.Wave());
		// The 12-bit sample 0x83 0x20 is 800 and its bit 6 clear; 0x40 0x64 is the 8-bit 100, flag set.
		assertEquals(Arrays.asList("OnGetECGAction[1]", "OnGetECGVer[3.4, 1.2]", "OnGetECGAction[1]",
				"OnGetECGVer[8.5, 3.4]", "OnGetECGRealTime[7 [800/0, 100/1], 72, false, 255]",
				"OnGetECGResult[5, 72]", "onGetECGGain[266, 5]", "OnGetECGAction[2]"),
				link.parse(analyse, frame(0x30, 0x01), frame(0x31, 0x01, 0x12, 0x34),
						frame(0x31, 0x01, 0xC0, 0x85, 0x34), frame(0x32, 0x01, 7, 0x83, 0x20, 0x40, 0x64, 72, 0x80),
						frame(0x33, 0x01, 5, 0x00, 72), frame(0x34, 0x01, 0x01, 0x0A, 0x05), frame(0x30, 0x02)));
		assertTrue(StatusMsg.ECGWAVE.isEmpty());
		assertEquals(1, StatusMsg.ECG_DEVICE_STATUS);
		// 8198, measurement ended, is the state after the last frame.
		assertEquals(8198, StatusMsg.ECG_MEAUSESTATE);
	}

	@Test
	public void deviceFrames() throws Exception {
		// User id 90 01 is 0x0190, 400, low byte first, and 07 00 becomes 007, padded to three
		// digits; the IAP versions read as hex digits, 12 34 giving 1234.
		assertEquals(Arrays.asList("OnGetDeviceName[SC-1]", "OnGetDeviceVer[1.2, 2.3, 1, 3]",
				"OnGetDeviceVer[2.1, 1.2.3.4, 1, 1]", "onCustomUserId[007]", "onCustomUserId[400]",
				"onIAP_version[1234, 105, 2]", "OnGetPowerOff[]"),
				link.parse(analyse, frame(0xFF, 0x01, 'S', 'C', '-', '1'), frame(0xFF, 0x02, 0x23, 0x12, 0x31),
						frame(0xFF, 0x04, 0x12, 0x34, 0x21, 0x11), frame(0xFF, 0x10, 0x07, 0x00),
						frame(0xFF, 0x10, 0x90, 0x01), frame(0xF0, 0x01, 0x02, 0x12, 0x34, 0x01, 0x05),
						frame(0xD0, 0x01)));
	}

	@Test
	public void nibpErrorsAreReportedThroughTheirTables() throws Exception {
		link.parse(analyse, frame(0x43, 0x01, 0x02));
		link.parse(new AnalyseData(link.callBack), frame(0x43, 0x01, 0x81));
		// Bit 7 clear picks NIBP_ERROR_0 by index (0x02 gives 2); 0x81 picks NIBP_ERROR_1 at index
		// 1, code 4.
		assertEquals(Arrays.asList("OnGetNIBPResult[true, 0, 0, 0, 0, 0, " + StatusMsg.NIBP_ERROR_0[2] + "]",
				"OnGetNIBPResult[true, 0, 0, 0, 0, 0, " + StatusMsg.NIBP_ERROR_1[1] + "]"), link.calls);
	}

	@Test
	public void aRepeatWithinThreeSecondsIsDropped() throws Exception {
		byte[] result = frame(0x43, 0x01, 0x00, 0x78, 0x5D, 0x50, 0x48);
		// The identical second result arrives at once and must add no second call.
		assertEquals(1, link.parse(analyse, result, result).size());
	}

	@Test
	public void verifierDropsJunkAndWrongChecksAndWaitsForAWholeFrame() throws Exception {
		byte[] wrong = frame(0xD0, 0x01);
		wrong[5]++;
		byte[] whole = frame(0xE4, 0x02);
		// 0x12 is dropped, then AA because 34 follows it, then 34. The frame with the bumped check
		// goes whole. The valid E4 frame is parsed, and its 4-byte copy waits incomplete.
		assertEquals(Arrays.asList("OnGetGLU_DeviceType[2]"),
				link.parse(analyse, new byte[] {0x12, (byte) 0xAA, 0x34}, wrong, whole, Arrays.copyOf(whole, 4)));
		assertEquals(4, Receive.originalData.size());
		// Adding the last two bytes, 02 E8, completes the waiting frame, giving a second call.
		assertEquals(2, link.parse(analyse, Arrays.copyOfRange(whole, 4, 6)).size());
	}

	@Test
	public void wifiFrameIsTakenOnlyWhenAlone() throws Exception {
		List<Integer> status = new ArrayList<Integer>();
		analyse.addWifiListener(status::add);
		byte[] wifi = {0x3E, (byte) 0xE3, 0x01, 0x1D, 0x00};
		// The 5-byte wifi message has no AA 55 header; with a frame queued after it, the test
		// expects no status.
		link.parse(analyse, wifi, frame(0xD0, 0x01));
		assertEquals(Arrays.asList("OnGetPowerOff[]"), link.calls);
		assertEquals(0, status.size());
		link.parse(analyse, wifi);
		assertEquals(Arrays.asList(1), status);
	}

	@Test
	public void bloodPressureGradesAtTheirBandEdges() {
		// Each pair straddles a band edge: sys 119 ranks 0 and 120 ranks 1, and dia 79/80 match
		// the same ranks.
		int[] sys = {119, 120, 129, 130, 139, 140, 159, 160, 179, 180};
		int[] sysRank = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5};
		int[] dia = {79, 80, 84, 85, 89, 90, 99, 100, 109, 110};
		for (int i = 0; i < sys.length; i++) {
			assertEquals(sysRank[i], AnalyseData.SYSRank(sys[i]));
			assertEquals(sysRank[i], AnalyseData.DIARank(dia[i]));
			assertEquals(sysRank[i] + 1, AnalyseData.getGrade(sys[i], 0));
			assertEquals(sysRank[i] + 1, AnalyseData.getGrade(0, dia[i]));
		}
		// The expected grade is the higher of the two ranks plus one: 145 ranks 3 and 85 ranks 2,
		// so grade 4.
		assertEquals(4, AnalyseData.getGrade(145, 85));
	}
}
