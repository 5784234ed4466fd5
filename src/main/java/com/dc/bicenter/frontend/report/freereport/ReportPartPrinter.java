/*
 * Seeds the book with one PrintablePartPrintPage starting at position zero.
 */
package com.dc.bicenter.frontend.report.freereport;

//套打打印
public class ReportPartPrinter extends ReportPrinter {

	@Override
	protected void initFirstPage() {
		book.append(new PrintablePartPrintPage(book, this, null, 0, 0, 0), pageFormat);
	}
	
}
