/*
 * Prints the range a PrintScope defines. The first page is a PrintableReportScopePage at zero, and
 * later pages are appended as data pages finish.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.web.html.HtmlTable;

/**
 * 范围打印：按PrintScope定义的范围打印。
 */
public class ReportScopePrinter extends ReportPrinter {
	
	protected PrintScope scopeDef;
	
	public ReportScopePrinter(PrintScope scopeDef){
		this.scopeDef = scopeDef;
	}
	
	@Override
	public void startNewPage(int dataPage, HtmlTable curSection,
			int curDataSection, int curDataPage, int totalDataSections) {
		// Appends a new scope page only when dataPage is the last index in the book, the total
		// minus one.
		if (dataPage == book.getAcctualTotalPage() - 1){
			book.append(new PrintableReportScopePage(null, this, curSection, curDataSection, curDataPage, totalDataSections, this.scopeDef, 0L), pageFormat);
		}
	}

	@Override
	protected void initFirstPage() {
		book.append(new PrintableReportScopePage(book, this, null, 0, 0, 0, this.scopeDef, 0L), pageFormat);
	}
	
}
