/*
 * Print adapter that hands printing to PrintProxy unchanged but refuses page breaks: startNewPage
 * always throws a RuntimeException.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.print.PrintProxy;

import java.awt.print.PrinterException;

public class PrinterBase extends PrintProxy {
	@Override
	public void print() throws PrinterException {
		super.print();
	}
	@Override
	public void startNewPage() {
		throw new RuntimeException("not supported!");
	}
}
