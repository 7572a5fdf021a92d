package com.netease.urs.util;

public class PassportUtil {

	/**
	 * The part of pdt that the cookie encoder takes: its low 32 bits. Converting a value twice
	 * gives the same result as converting it once.
	 */
	public static int getPartValueFromLong(long value) {
		return (int) value;
	}
}
