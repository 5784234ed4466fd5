/*
 * Checked exception for bad arguments to expression functions; iif and IF throw it when the
 * condition is not boolean.
 */
package com.dc.bicenter.expression;

/**
 * 表达式函数的参数不合法。
 */
public class IllegalExpressionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalExpressionException(String message) {
		super(message);
	}

	public IllegalExpressionException(String message, Throwable cause) {
		super(message, cause);
	}
}
