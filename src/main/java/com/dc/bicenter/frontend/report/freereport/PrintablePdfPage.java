/*
 * Lays out one PDF page of a paged HTML report table. doPrintJob loads the current data page from
 * the printer, reserves bottom space for a page-number footer and optionally a per-page grid
 * footer, and lays out rows through printLayoutTable. When that method throws OutOfDataException,
 * the next data page is loaded and printing continues on the same sheet. When no data page is
 * left, the grid footer and an end mark are drawn. newPage builds the follow-on page with
 * prepareNextPage and hands it to the printer.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.print.Alignment;
import com.dc.bicenter.frontend.print.model.PrintablePage;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlTable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

public class PrintablePdfPage extends PrintableReportPage {

	public PrintablePdfPage(Book owner, ReportPrinter printer) {
		super(owner, printer);
	}

	public PrintablePdfPage(Book owner, ReportPrinter printer, HtmlTable table, int pageIndex, int dataPage,
			int dataSection) {
		super(owner, printer, table, pageIndex, dataPage, dataSection);
	}

	/**
	 * 执行打印方法
	 * 
	 * @param g2d
	 *            Graphics
	 * @param pf
	 *            PageFormat
	 * @param pageIndex
	 *            int
	 * @throws java.awt.print.PrinterException
	 * @return int
	 */
	@Override
	protected int doPrintJob(Graphics2D g2d, PageFormat pf, int pageIndex) throws java.awt.print.PrinterException {
		// Resetting the row cursor from startPosition makes every call for this page begin at the
		// same row, whatever earlier calls left in rowIndex.
		rowIndex = startPosition;
		if (isEnd()) {
			return NO_SUCH_PAGE;
		}

		int rowPos = margins.getTop(); // 当前行打印的位置

		boolean printRuledLine = true; // 是否打印表格线

		int footerHeight = 0;

		// 分页显示的话 ,获取页脚的长度
		if (printer.printSetting.isPrintPageNo()) {
			Dimension pageFooterSize = getStringDimension(g2d, "第一页", this.defaultFont); // 算出页脚的大小
			footerHeight = pageFooterSize.height;
			// 底部间距都加一起，然后设置边距
			footerHeight += PtUtil.toPts("1cm", g2d, defaultFont);
			margins.setBottom(pageFooterSize.height
					+ PtUtil.toPts("1cm", g2d, this.defaultFont));
		}

		this.printWidth = (int) pf.getImageableWidth();
		this.printHeight = (int) pf.getImageableHeight();
		// 打印页脚
		 if ( printer.printSetting.isPrintPageNo()) {
		 // The page number is drawn inside the band that starts footerHeight above the imageable
		 // bottom. pageIndex is zero-based, so index 0 prints as page 1.
		 Rectangle pos = new Rectangle(margins.getLeft(), this.printHeight -
		 footerHeight, this.printWidth, footerHeight);
		 printString(g2d, String.format("第%d页", pageIndex + 1), pos, defaultFont,
		 new Alignment(Alignment.alignment.center, Alignment.valignment.top), padding, false);
		
		 }

		// Local copies let the loop below advance through data pages without changing the page's
		// own section and page fields.
		int originalSectionIdx = this.curDataSection;
		int originalDataPg = this.curDataPage; // 保存原始值

		HtmlTable htmlTable = this.printer.loadData(this.curDataSection, this.curDataPage); // 加载数据

		if (htmlTable == null) {
			return NO_SUCH_PAGE;
		}
		// 使用表格的字体 -- 整个页打印同意字体
		this.defaultFont = getDefaultFont(htmlTable);

		// 打印每页的页脚-------
		boolean printPerPageFooter = this.printer.printSetting.isPrintGridFooterPerPage();
		if (printPerPageFooter) {
			// 需要打印每页页脚
			int itemPerPageFooterHeight = measureFooterHeight(g2d, pf, pageIndex, htmlTable);
			if (itemPerPageFooterHeight > 0) {
				// The per-page grid footer is drawn only when it fits in the page. Example: with
				// printHeight 700, footerHeight 40 and a 60-point grid footer, the bottom margin
				// becomes 100 and the footer starts at y 600.
				if (itemPerPageFooterHeight < printHeight) {
					// 打印页脚 -- 单页，底部边距加上页脚高度
					margins.setBottom(footerHeight + itemPerPageFooterHeight);
					printFooter(g2d, pf, pageIndex, htmlTable, (int) pf.getImageableHeight() - margins.getBottom());
				}
			}
		}
		
		while (htmlTable != null) {
			if (this.isEnd()) return NO_SUCH_PAGE;
			try {
				// printLayoutTable returns the page status itself. OutOfDataException means this
				// data page ran out of rows, and e.position holds the y where the next row would
				// go.
				return this.printLayoutTable(g2d, pf, pageIndex, htmlTable, rowPos,
						originalSectionIdx, originalDataPg, printRuledLine);
			} catch (OutOfDataException e) {
				 // 当前数据页打印完的时候 到这个地方
				HtmlTable prePage = htmlTable;
				// 获取下页
				htmlTable = this.printer.loadData(originalSectionIdx, originalDataPg + 1);
				if (htmlTable != null) {
					// 成功取到 下一页(分段 或分页)
					pageContinued = true;
					HtmlElement tableGrid = this.findReportGrid(htmlTable);
					if (tableGrid != null) {
						// On a continued data page, the row cursor starts at the index
						// skipColHeader returns for the grid's elements.
						rowIndex = skipColHeader(tableGrid.getElements());
					}
					// 此处为首行的位置
					rowPos = e.position;
					originalDataPg = originalDataPg + 1;
					printRuledLine = false;
					continue;
				} else {
					// When footers are not printed per page, the grid footer follows the last row.
					// If needBreakPage reports overflow for its end y, the page ends without the
					// end mark. Exceptions in this step are only printed, and the end mark is
					// still drawn.
					if (!printer.printSetting.printGridFooterPerPage) {
						try {
							int yPos = printFooter(g2d, pf, pageIndex, prePage, 
									e.position );
							System.out.println("==y-POS:  "+yPos+"page :"+(this.printHeight-this.margins.getTop()-this.margins.getBottom()));
							if (this.needBreakPage(yPos)) {
								System.out.println("==new page: "+pageIndex);
								finish(pf, pageIndex);
								return PAGE_EXISTS;
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					finish(pf, pageIndex);
					// FOOTER --末页
					Rectangle pos = new Rectangle(margins.getLeft(), this.printHeight - footerHeight, this.printWidth,
							footerHeight);
					printString(g2d, String.format(" 末页", pageIndex + 1), pos, defaultFont,
							new Alignment(Alignment.alignment.right, Alignment.valignment.top), padding, false);
					return PAGE_EXISTS;
				}
			}
		}
		
		if ( isEnd() ) return NO_SUCH_PAGE;
		this.finish(pf ,pageIndex );		
		return PAGE_EXISTS;
	}

	/**
	 * 翻页 打印以后翻页时调用
	 * 
	 * @param pf
	 *            PageFormat
	 * @param pageIndex
	 *            int
	 * @param htmlTable
	 *            HtmlTable
	 * @param dataPage
	 *            int
	 * @param dataSection
	 *            int
	 * @param rowIdx
	 *            int
	 */
	@Override
	protected void newPage(PageFormat pf, int pageIndex, HtmlTable htmlTable, int dataPage, int dataSection, int rowIdx) {
		PrintablePage p = prepareNextPage(htmlTable, dataPage, dataSection, rowIdx);
		printer.startNewPage(pageIndex, p); // 开始下页打印
	}

	@Override
	protected PrintablePage prepareNextPage(HtmlTable htmlTable, int dataPage, int dataSection, int rowIdx) {
		// The follow-on page gets no owner book and no table.
		PrintableReportPage p = new PrintablePdfPage(null, printer, null, dataPage, dataSection, rowIdx);
		p.printTitlePerPage  = this.printer.getPrintSetting().isPrintTitlePerPage();
		// The arrays hold one slot per section from 0 to dataSection, so dataSection 2 gives three
		// entries, each filled from the global setting.
		p.sectionTitlePerPage = new boolean[dataSection + 1];
		p.gridHeaderPerPage = new boolean[dataSection + 1];
		for (int i = 0; i < dataSection + 1; i++) {
			p.sectionTitlePerPage[i] = this.printer.getPrintSetting().isPrintSectionTitlePerPage();
			p.gridHeaderPerPage[i] = this.printer.getPrintSetting().isPrintGridHeaderPerPage();
		}
		p.printColHeaderPerPage = this.printer.getPrintSetting().isPrintGridColHeaderPerPage();
		// The same cell and row-span objects are handed over, so spans that cross the page
		// boundary carry on from this page's state.
		p.carriedCells = this.pendingCells;
		p.carriedRowSpans = this.rowSpanCounts;
		return p;
	}

	
}
