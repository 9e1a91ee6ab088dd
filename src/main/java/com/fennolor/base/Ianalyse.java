/*
 * One analysis step, allowed to throw any exception.
 */
package com.fennolor.base;

public interface Ianalyse {
	void analyse() throws Exception;
}
