/*
 * Stand-in for the jutil string helpers: only the member that the project calls.
 */
package com.qq.jutil.string;

public class StringUtil {
	/**
	 * The number in s, or defaultValue where s is null or not a number.
	 */
	public static int convertInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
