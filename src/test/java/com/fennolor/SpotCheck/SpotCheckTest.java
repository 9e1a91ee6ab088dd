/*
 * Runs a real SpotCheck with its three threads against Link's queue-backed reader and recording
 * sender, then waits with await for callbacks or sent frames. running counts live SDK threads, so
 * tests can check that Start and Stop create and end exactly three. The receive queue and several
 * flags are static, so setUp first waits for earlier threads to die and then clears originalData.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;
import com.fennolor.base.Receive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.fennolor.SpotCheck.Link.await;
import static com.fennolor.SpotCheck.Link.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SDK as an app runs it: SpotCheck on a reader and a sender, frames in, callbacks and command
 * frames out.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotCheckTest {

	private Link link;
	private SpotCheck spotCheck;

	@Before
	public void setUp() throws Exception {
		// Threads of an earlier SpotCheck end first, so that none of them takes this test's frames.
		await(() -> running() == 0);
		Receive.originalData.clear();
		link = new Link();
		spotCheck = new SpotCheck(link.reader, link.sender, link.callBack);
		spotCheck.Start();
	}

	@After
	public void tearDown() {
		spotCheck.Stop();
	}

	private static int running() {
		int cnt = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts live threads of the three SDK types, whichever SpotCheck started them.
			if (t.isAlive() && (t instanceof Receive || t instanceof SpotSendCMDThread || t instanceof AnalyseData)) {
				cnt++;
			}
		}
		return cnt;
	}

	@Test
	public void sessionTurnsBytesIntoCallbacksAndStopEndsItsThreads() throws Exception {
		link.incoming.add(frame(0xD0, 0x01));
		await(() -> link.calls.equals(Arrays.asList("OnGetPowerOff[]")));
		// A second Start on a running SpotCheck is expected to leave three live SDK threads, not
		// six.
		spotCheck.Start();
		await(() -> running() == 3);
		spotCheck.Stop();
		await(() -> running() == 0);
	}

	@Test
	public void aFailedReadOrSendReportsConnectLose() throws Exception {
		spotCheck.Stop();
		// A reader returning -1 makes Receive throw, giving the first OnConnectLose.
		spotCheck = new SpotCheck(buffer -> -1, link.sender, link.callBack);
		spotCheck.Start();
		await(() -> link.calls.equals(Arrays.asList("OnConnectLose[]")));
		spotCheck.Stop();
		await(() -> running() == 0);
		// This sender fails on the first frame, QueryNIBPStatus's, so the send thread reports the
		// second OnConnectLose.
		spotCheck = new SpotCheck(link.reader, data -> {
			throw new IOException("gone");
		}, link.callBack);
		spotCheck.Start();
		spotCheck.QueryNIBPStatus();
		await(() -> link.calls.size() == 2 && link.calls.get(1).equals("OnConnectLose[]"));
	}

	@Test
	public void pausedReadingsAreDroppedAndContinueEmptiesTheEcgWave() throws Exception {
		spotCheck.Pause();
		link.incoming.add(frame(0xD0, 0x01));
		// Waiting until the chunk is taken shows that the reader ran while paused; the 200 ms
		// sleep gives time in which a callback would otherwise appear.
		await(link.incoming::isEmpty);
		StatusMsg.ECGWAVE.add(new BaseDate.Wave());
		Thread.sleep(200);
		assertTrue(link.calls.isEmpty());
		spotCheck.Continue();
		// Continue is expected to empty ECGWAVE before it returns.
		assertTrue(StatusMsg.ECGWAVE.isEmpty());
		link.incoming.add(frame(0xE4, 0x02));
		await(() -> link.calls.equals(Arrays.asList("OnGetGLU_DeviceType[2]")));
	}

	@Test
	public void commandsGoOutAsFrames() throws Exception {
		spotCheck.SetNIBPAction(true);
		spotCheck.SetNIBPAction(false);
		spotCheck.SetNIBPMode(1);
		spotCheck.QueryNIBPStatus();
		spotCheck.QuerySpO2Status();
		spotCheck.QueryTmpStatus();
		spotCheck.QueryGluStatus();
		spotCheck.SetECGAction(true);
		spotCheck.SetECGAction(false);
		spotCheck.QueryECGVer();
		spotCheck.ReissueECGPack();
		// SetNIBPMode(1) adds one payload byte: LEN 03 and CHECK 40 + 03 + 03 + 01 = 47.
		List<String> expected = Arrays.asList("AA 55 40 02 01 43", "AA 55 40 02 02 44", "AA 55 40 03 03 01 47",
				"AA 55 41 02 01 44", "AA 55 54 02 01 57", "AA 55 71 02 01 74", "AA 55 E1 02 01 E4",
				"AA 55 30 02 01 33", "AA 55 30 02 02 34", "AA 55 31 02 01 34", "AA 55 32 02 02 36");
		await(() -> link.sent.size() >= expected.size());
		// Order matches the calls because one queue and one send thread carry them.
		assertEquals(expected, link.sent);
	}

	@Test
	public void deviceVersionQueryStopsOnTheReplyOrAfterTenRetries() throws Exception {
		// Resends SendCMDID's frame AA 55 51 02 01 54 until BaseDate.isReadVer is set; the reply
		// should stop it short of 11 sends.
		spotCheck.QueryDeviceVer();
		await(() -> link.sent.size() >= 2);
		link.incoming.add(frame(0x51, 0x01, 0x23, 0x12, 0x31));
		await(() -> BaseDate.isReadVer);
		int sends = link.sent.size();
		Thread.sleep(300);
		assertTrue(sends < 11 && link.sent.size() <= sends + 1);

		link.sent.clear();
		spotCheck.QueryDeviceVer();
		Thread.sleep(1500);
		// With no reply, the first send plus ten resends make 11.
		assertEquals(11, link.sent.size());
		assertEquals("AA 55 51 02 01 54", link.sent.get(10));
	}

	@Test
	public void theDeviceAsksForTheDateAndTime() throws Exception {
		link.incoming.add(frame(0xFF, 0x03));
		// The 0xFF 0x03 request makes the SDK answer with SendDateAndTime's frame.
		await(() -> link.sent.size() == 1);
		Calendar now = Calendar.getInstance();
		String[] bytes = link.sent.get(0).split(" ");
		assertEquals("AA 55 FF 08 03", String.join(" ", Arrays.copyOf(bytes, 5)));
		// Only the date bytes are compared; the time bytes can change between the send and this
		// Calendar reading.
		assertEquals(now.get(Calendar.YEAR) - 2000, Integer.parseInt(bytes[5], 16));
		assertEquals(now.get(Calendar.MONTH) + 1, Integer.parseInt(bytes[6], 16));
		assertEquals(now.get(Calendar.DAY_OF_MONTH), Integer.parseInt(bytes[7], 16));
	}

	@Test
	public void wifiStatusReachesItsListener() throws Exception {
		List<Integer> status = new ArrayList<Integer>();
		spotCheck.addWifiListener(status::add);
		// Raw bytes with no AA 55 header; the third byte, 02, is the status the listener should
		// get.
		link.incoming.add(new byte[] {0x3E, (byte) 0xE3, 0x02, 0x1D, 0x00});
		await(() -> status.equals(Arrays.asList(2)));
	}

	@Test
	public void framesAreLoggedWhenPrintIsOn() throws Exception {
		// bPrint is static, so finally resets it for later tests even when an assertion fails.
		SpotSendCMDThread.bPrint = true;
		try {
			spotCheck.QueryTmpStatus();
			link.incoming.add(frame(0xD0, 0x01));
			await(() -> link.calls.size() == 1 && link.sent.size() == 1);
			List<String> logged = new ArrayList<String>();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sdk")) {
				logged.add(item.msg);
			}
			// The receive log uses the same lowercase form with a trailing space as sendLog.
			assertTrue(logged.contains("receive->aa 55 d0 02 01 d3 "));
			assertTrue(logged.contains("send->aa 55 71 02 01 74 "));
		} finally {
			SpotSendCMDThread.bPrint = false;
		}
	}
}
