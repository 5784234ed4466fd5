/*
 * An Error type for lexical failures in expression text; it can be built with or without a
 * message.
 */
package com.dc.bicenter.expression;

/**
 * 表达式词法错误（非法字符、未结束的字符串等）。沿用 JavaCC 的类名，是 Error。
 */
public class TokenMgrError extends Error {
	private static final long serialVersionUID = 1L;

	public TokenMgrError() {
		super();
	}

	public TokenMgrError(String message) {
		super(message);
	}
}
