/*
 * Checked exception that Parser throws for syntax errors, with a 1-based position in most
 * messages.
 */
package com.dc.bicenter.expression;

/**
 * 表达式语法错误（语法分析阶段）。沿用 JavaCC 的类名，受检异常。
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException() {
		super();
	}

	public ParseException(String message) {
		super(message);
	}
}
