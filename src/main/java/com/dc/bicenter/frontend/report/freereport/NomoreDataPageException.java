/*
 * Its constructors only forward an optional message and cause to BicenterException, so callers can
 * catch this case on its own.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

/**
 * 仅仅抛出表示页号超过数据集范围的异常
 */
public class NomoreDataPageException extends BicenterException {

	public NomoreDataPageException() {
	}
	public NomoreDataPageException(String message) {
		super(message);
	}
	public NomoreDataPageException(String message, Throwable cause) {
		super(message,cause);
	}
}
