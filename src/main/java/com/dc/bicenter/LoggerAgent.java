/*
 * Static log4j helpers: each method looks up the Logger for the given class and logs one message
 * at one level, with or without a throwable.
 */
package com.dc.bicenter;

import org.apache.log4j.Logger;

/**
 * 日志代理：按调用类取log4j的Logger。
 */
public class LoggerAgent {
	/**
	 * Only trace takes a throwable; there is no trace that logs a message alone.
	 */
	public static void trace(Class<?> clazz, String msg, Throwable e) {
		Logger.getLogger(clazz).trace(msg, e);
	}

	public static void debug(Class<?> clazz, String msg) {
		Logger.getLogger(clazz).debug(msg);
	}

	public static void info(Class<?> clazz, String msg) {
		Logger.getLogger(clazz).info(msg);
	}

	public static void warn(Class<?> clazz, String msg) {
		Logger.getLogger(clazz).warn(msg);
	}

	public static void warn(Class<?> clazz, String msg, Throwable e) {
		Logger.getLogger(clazz).warn(msg, e);
	}

	public static void error(Class<?> clazz, String msg) {
		Logger.getLogger(clazz).error(msg);
	}

	public static void error(Class<?> clazz, String msg, Throwable e) {
		Logger.getLogger(clazz).error(msg, e);
	}
}
