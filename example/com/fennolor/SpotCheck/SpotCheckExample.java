/*
 * Plays a scripted session against the SDK under Robolectric. A proxy callback prints every
 * callback. Each session line either pauses, calls a SpotCheck method by reflection, or hands hex
 * to Monitor.send, which SpotCheck then reads through monitor::read. Commands the SDK sends go to
 * monitor::write, which prints them. ECG samples are copied into the shared StatusMsg.ECGWAVE,
 * which is printed after Stop.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import monitor.Monitor;

/**
 * Does an app's part: starts the SDK on the monitor's stand-in, prints every callback, and plays a
 * session file (-Dsession=FILE, example/session.txt by default):
 * "call NAME [ARG]" calls that SpotCheck method, "wait MS" sleeps, "#" starts a comment, and any
 * other line goes to the stand-in's send.
 * Run: mvn test -Dtest=SpotCheckExample -Dsession=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class SpotCheckExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		SpotSendCMDThread.bPrint = true;
		Monitor monitor = new Monitor();
		ISpotCheckCallBack callBack = (ISpotCheckCallBack) Proxy.newProxyInstance(
				ISpotCheckCallBack.class.getClassLoader(), new Class<?>[] {ISpotCheckCallBack.class},
				(proxy, method, args) -> {
					if (method.getName().equals("OnGetECGRealTime")) {
						StatusMsg.ECGWAVE.addAll(((BaseDate.ECGData) args[0]).data);
					}
					StringBuilder line = new StringBuilder("callback " + method.getName() + "(");
					// args is null for a method with no parameters, such as OnGetPowerOff, hence
					// the null test; that call prints as callback OnGetPowerOff().
					for (int i = 0; args != null && i < args.length; i++) {
						line.append(i > 0 ? ", " : "").append(text(args[i]));
					}
					System.out.println(line.append(")"));
					// Every callback method returns void, so null is the only return the proxy
					// needs.
					return null;
				});
		SpotCheck spotCheck = new SpotCheck(monitor::read, monitor::write, callBack);
		spotCheck.Start();
		spotCheck.addWifiListener(status -> System.out.println("wifi status " + status));

		String session = System.getProperty("session", "example/session.txt");
		for (String line : Files.readAllLines(Paths.get(session))) {
			line = line.trim();
			String[] words = line.split("\\s+");
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			} else if (words[0].equals("wait")) {
				// Lines otherwise run back to back, so a session needs wait lines to give the
				// SDK's threads time to read and answer before the next step or Stop.
				Thread.sleep(Long.parseLong(words[1]));
			} else if (words[0].equals("call")) {
				System.out.println("app calls " + line.substring(5));
				call(spotCheck, words);
			} else {
				System.out.println("monitor sends " + line);
				monitor.send(line);
			}
		}
		spotCheck.Stop();
		System.out.println("ECG wave held by StatusMsg: " + text(StatusMsg.ECGWAVE));
	}

	/**
	 * Invokes the first declared SpotCheck method whose name and parameter count fit, so "call
	 * SetNIBPAction true" runs SetNIBPAction(true). Boolean parameters go through parseBoolean, so
	 * any word but true gives false; every other parameter is parsed as an int.
	 */
	private static void call(SpotCheck spotCheck, String[] words) throws Exception {
		for (Method method : SpotCheck.class.getDeclaredMethods()) {
			if (method.getName().equals(words[1]) && method.getParameterCount() == words.length - 2) {
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(words[i + 2])
							: (Object) Integer.parseInt(words[i + 2]);
				}
				method.invoke(spotCheck, args);
				return;
			}
		}
		throw new IllegalArgumentException("no SpotCheck method " + words[1]);
	}

	private static String text(Object arg) {
		if (arg instanceof BaseDate.Wave) {
			BaseDate.Wave w = (BaseDate.Wave) arg;
			return w.data + (w.flag != 0 ? "*" : "");
		} else if (arg instanceof BaseDate.ECGData) {
			BaseDate.ECGData d = (BaseDate.ECGData) arg;
			return "frame " + d.frameNum + " samples " + text(d.data);
		} else if (arg instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) arg) {
				// A length above 1 means an item already follows the opening bracket, so waves
				// 16/0 and 64/1 print as [16 64*].
				sb.append(sb.length() > 1 ? " " : "").append(text(o));
			}
			return sb.append("]").toString();
		}
		return String.valueOf(arg);
	}
}
