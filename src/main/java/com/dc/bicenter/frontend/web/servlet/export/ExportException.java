/*
 * A checked export failure that declares only the default constructor, so it carries no message or
 * cause.
 */
package com.dc.bicenter.frontend.web.servlet.export;

/**
 * 报表导出出错。
 */
public class ExportException extends Exception {
	private static final long serialVersionUID = 1L;
}
