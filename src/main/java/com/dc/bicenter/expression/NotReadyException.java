/*
 * Checked exception that carries only a message and adds no state or behavior of its own.
 */
package com.dc.bicenter.expression;

/**
 * 表达式中尚有变量未赋值，暂不能求值。
 */
public class NotReadyException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotReadyException(String message) {
		super(message);
	}
}
