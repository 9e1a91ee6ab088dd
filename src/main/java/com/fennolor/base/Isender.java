/*
 * Sink for command frames; an IOException ends the send thread with OnConnectLose.
 */
package com.fennolor.base;

import java.io.IOException;

/**
 * The app's side of the link that command frames go out on.
 */
public interface Isender {

	void send(byte[] data) throws IOException;
}
