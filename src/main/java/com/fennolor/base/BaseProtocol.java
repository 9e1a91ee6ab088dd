/*
 * Abstract hook that counts the complete frames ready to parse.
 */
package com.fennolor.base;

import java.util.Vector;

public abstract class BaseProtocol {

	/**
	 * Returns how many whole frames stand back to back at the head of the queue.
	 */
	public abstract int checkIntactCnt(Vector<Byte> data);
}
