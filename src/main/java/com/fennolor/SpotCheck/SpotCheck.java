/*
 * Runs a spot-check device session on three threads: Start launches a receive thread (skipped when
 * isBLE is set), a command-sending thread and an analysis thread, all sharing one callback. Stop
 * tears them down in that order reversed. Command and query methods call static senders on
 * SpotSendCMDThread, gated only on whether a send thread exists, so they do nothing before Start
 * or after Stop. Pause and Continue touch only receiving and analysis.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.base.Receive;

public class SpotCheck {

	private Receive recvTh;
	private SpotSendCMDThread sendTh;
	private AnalyseData analyseTh;
	private boolean isBLE;
	private Ireader reader;
	private Isender sender;
	private ISpotCheckCallBack callBack;

	public SpotCheck(Ireader reader, Isender sender, ISpotCheckCallBack callBack) {
		this.reader = reader;
		this.sender = sender;
		this.callBack = callBack;
	}

	/**
	 * Any thread left from an earlier Start is stopped before its replacement is made, so repeated
	 * calls do not leave duplicate threads running.
	 */
	public void Start() {
		if (!isBLE) {
			if (recvTh != null) {
				recvTh.Stop();
				recvTh = null;
			}
			this.recvTh = new Receive(reader, callBack);
			recvTh.start();
		}

		if (sendTh != null) {
			sendTh.Stop();
			sendTh = null;
		}
		this.sendTh = new SpotSendCMDThread(sender, callBack);
		sendTh.setName("sendcmd thread");
		sendTh.start();
		if (analyseTh != null) {
			analyseTh.Stop();
			analyseTh = null;
		}
		this.analyseTh = new AnalyseData(callBack);
		this.analyseTh.setName("analyse thread");
		this.analyseTh.start();
	}

	public void Stop() {
		if (analyseTh != null) {
			analyseTh.Stop();
			analyseTh = null;
		}
		if (sendTh != null) {
			sendTh.Stop();
			sendTh = null;
		}
		if (recvTh != null) {
			recvTh.Stop();
			recvTh = null;
		}
	}

	public void Pause() {
		if (recvTh != null) {
			recvTh.Pause();
		}
		if (analyseTh != null) {
			analyseTh.Pause();
		}
	}

	public void Continue() {
		StatusMsg.cleanECGWAVE();
		if (recvTh != null) {
			recvTh.Continue();
		}
		if (analyseTh != null) {
			analyseTh.Continue();
		}
	}

	public void SetNIBPAction(boolean bFlag) {
		if (sendTh != null) {
			if (bFlag) {
				// The sender calls are static; sendTh serves only as a check that a session is
				// running.
				SpotSendCMDThread.SendStartMeasure();
			} else {
				SpotSendCMDThread.SendStopMeasure();
			}
		}
	}

	public void SetECGAction(boolean bFlag) {
		if (sendTh != null) {
			if (bFlag) {
				SpotSendCMDThread.SendStartECG();
			} else {
				SpotSendCMDThread.SendStopECG();
			}
		}
	}

	public void QueryDeviceVer() {
		if (sendTh != null) {

			// Resend the ID query until the version is read or 10 retries pass
			new Thread() {

				@Override
				public void run() {
					// cnt reaches 11 on the eleventh send, so the loop ends after about 1.1 s of
					// 100 ms sleeps unless BaseDate.isReadVer is set true elsewhere first.
					int cnt = 0;
					// Cleared first so a flag left true by an earlier query does not end the loop
					// at once.
					BaseDate.isReadVer = false;
					while (BaseDate.isReadVer == false) {
						SpotSendCMDThread.SendCMDID();
						try {
							this.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (++cnt > 10) {
							BaseDate.isReadVer = true;
						}
					}
				}
			}.start();
		}
	}

	public void QueryNIBPStatus() {
		if (sendTh != null) {
			SpotSendCMDThread.QueryBPStatus();
		}
	}

	public void QuerySpO2Status() {
		if (sendTh != null) {
			SpotSendCMDThread.QuerySPO2Status();
		}
	}

	public void QueryGluStatus() {
		if (sendTh != null) {
			SpotSendCMDThread.QueryGULStatus();
		}
	}

	public void QueryTmpStatus() {
		if (sendTh != null) {
			SpotSendCMDThread.QueryTEMPStatus();
		}
	}

	public void QueryECGVer() {
		if (sendTh != null) {
			SpotSendCMDThread.SendCMDECGVer();
		}
	}

	protected void ReissueECGPack() {
		if (sendTh != null) {
			SpotSendCMDThread.SendReissueECGPack();
		}
	}

	public void SetNIBPMode(int mode) {
		if (sendTh != null) {
			SpotSendCMDThread.SetNIBPMode(mode);
		}
	}

	public void addWifiListener(AnalyseData.WifiListener wifiListener) {
		// A listener added before Start or after Stop is dropped, since no analysis thread exists
		// then.
		if (null != analyseTh)
			analyseTh.addWifiListener(wifiListener);
	}

}
