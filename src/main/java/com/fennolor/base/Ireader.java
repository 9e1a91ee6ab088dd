package com.fennolor.base;

import java.io.IOException;

/**
 * The app's side of the link that the device's bytes come in on.
 */
public interface Ireader {

	/**
	 * Reads what has arrived into buffer and returns the count, 0 when nothing is waiting, -1 when
	 * the link has closed.
	 */
	int read(byte[] buffer) throws IOException;
}
