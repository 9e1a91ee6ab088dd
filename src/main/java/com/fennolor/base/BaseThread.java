/*
 * The flags are volatile so a run loop sees changes made from other threads; Pause takes no lock
 * and wakes nothing.
 */
package com.fennolor.base;

/**
 * A thread that can be stopped, paused and continued through its flags. A paused thread that
 * waits on itself is woken by Continue and Stop.
 */
public class BaseThread extends Thread {

	protected volatile boolean stop = false;
	protected volatile boolean pause = false;

	public synchronized void Stop() {
		stop = true;
		notifyAll();
	}

	public void Pause() {
		pause = true;
	}

	public synchronized void Continue() {
		pause = false;
		notifyAll();
	}
}
