/*
 * Splits a byte into its 4-bit halves; the mask drops sign extension, so 0xF3 gives 15.
 */
package com.fennolor.base;

public class BYTEO {

	/** High nibble: 0x23 gives 2. */
	public static int getH4(byte b) {
		return (b >>> 4) & 0x0F;
	}

	/** Low nibble: 0x23 gives 3. */
	public static int getL4(byte b) {
		return b & 0x0F;
	}
}
