/*
 * Unchecked exception for the application, plus a helper that finds a usable message along a cause
 * chain.
 */
package com.dc.bicenter.core;

public class BicenterException extends RuntimeException {

	/**
	 * Recurses into causes until it finds a non-empty message, and falls back to the fixed text
	 * when none exists.
	 */
	public static String getErrorMessage(Throwable e) {
		if (e.getMessage() != null && !e.getMessage().equals("")) {
			return e.getMessage();
		} else if (e.getCause() != null) {
			return getErrorMessage(e.getCause());
		}

		return "未知错误!";
	}

	public BicenterException() {

	}

	public BicenterException(String message, Throwable cause) {
		super(message, cause);
	}

	public BicenterException(String message) {
		super(message);
	}

	public BicenterException(Throwable cause) {
		super(cause);
	}

	public String getType() {
		return "BicenterException";
	}
}
