/*
 * Callback that reports a total page count and draws onto paging graphics.
 */
package com.dc.bicenter.frontend.print;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

public interface IPrintCallback {
	int getTotalPageSize();

	void doPrint(IPagingGraphics g, PageFormat page) throws PrinterException;
}
