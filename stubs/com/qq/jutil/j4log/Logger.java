/*
 * Stand-in for the j4log logger: each line is handed on to the log4j logger of the same name.
 */
package com.qq.jutil.j4log;

public class Logger {
	private final org.apache.log4j.Logger target;

	private Logger(String name) {
		target = org.apache.log4j.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public void info(String message) {
		target.info(message);
	}
}
