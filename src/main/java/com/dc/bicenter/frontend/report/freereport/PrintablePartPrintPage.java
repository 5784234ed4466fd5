/*
 * Prints a report in part-print mode, one row of a nested table marked partPrint per printed page.
 * doPrint loads the current data page and has printLayoutTable draw the row at rowIndex. It moves
 * to the next data page once the last row is drawn or the rows run out. printLayoutTable queues
 * the following row as a new page, which prepareNextPage builds with the print settings carried
 * over.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.print.model.PrintablePage;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlTable;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public class PrintablePartPrintPage extends PrintableReportPage {
	public PrintablePartPrintPage(Book book, ReportPrinter printer) {
		super(book, printer);
	}

	public PrintablePartPrintPage(Book book, ReportPrinter printer, HtmlTable table, int loadedPages,
			int dataSectionCount, int dataPageCount) {
		super(book, printer, table, loadedPages, dataSectionCount, dataPageCount);
	}

	@Override
	public int doPrint(Graphics2D g, PageFormat pf, final int pageIndex) throws PrinterException {
		try {
			// The loop retries with the following data page whenever the current one has no row at
			// rowIndex.
			HtmlTable table = printer.loadData(curDataSection, curDataPage);
			int currentSection = this.curDataSection;
			int currentPage = this.curDataPage;
			while (table != null) {
				if (isEnd()) {
					return Printable.NO_SUCH_PAGE;
				}
				try {

					int stat = this.printLayoutTable(g, pf, pageIndex, table, 0, currentSection, currentPage, false);

					HtmlTable printTable = findPartPrintTable(table);
					HtmlElement[] rows = printTable.getElements();
					// After the last row of this data page, the next data page is queued starting
					// at row 0, or printing finishes if no more data exists.
					if (rowIndex >= rows.length - 1) {
						table = printer.loadData(currentSection, currentPage + 1);
						if (table != null) {
							this.newPage(pf, pageIndex, null, 0, currentSection, currentPage + 1);
						} else {
							finish(pf, pageIndex);
						}
					}
					return stat;
				} catch (OutOfDataException e) {
					table = printer.loadData(currentSection, currentPage + 1);
					if (table != null) {
						rowIndex = 0;
						currentPage++;
					} else {
						finish(pf, pageIndex);
						return Printable.PAGE_EXISTS;
					}
				}
			}
			if (isEnd()) {
				return Printable.NO_SUCH_PAGE;
			}
			return Printable.PAGE_EXISTS;
		} catch (BicenterException e) {
			e.printStackTrace();
			finish(pf, pageIndex);
			return Printable.PAGE_EXISTS;
		}
	}

	@Override
	protected int printLayoutTable(Graphics2D g2D, PageFormat pageFormat, int pageIndex, HtmlTable table, int dummy,
			int section, int pageInSection, boolean flag) throws PrinterException, OutOfDataException {
		int startY = 0;
		int defaultHeight = getStringDimension(g2D, "缺省", defaultFont).height;

		HtmlTable partPrintTable = findPartPrintTable(table);
		HtmlElement[] rows = partPrintTable.getElements();

		// An index beyond the table tells doPrint to move on to the next data page.
		if (rowIndex >= rows.length) {
			throw new OutOfDataException(0);
		} else {
			HtmlElement cells[] = rows[rowIndex].getElements();
			for (HtmlElement cell : cells) {
				// fixPos cells place each child element at the rectangle parsed from its print
				// attribute, in the cell's font.
				if (hasClass(cell, "fixPos")) {
					Font defaultFont = getDefaultFont(cell);

					HtmlElement[] fixPosRows = cell.getElements();
					for (HtmlElement row : fixPosRows) {
						HtmlElement elements[] = row.getElements();

						for (HtmlElement element : elements) {
							Rectangle rect = PtUtil.parseRectangle(element.getAttribute("print"), g2D, defaultFont);
							printString(g2D, this.getText(element), rect, defaultFont, defaultAlignment, null, false);
						}
					}
				} else if (hasClass(cell, "printRow")) {
					// printRow cells lay out sub-rows as a grid from the startY offset, each line
					// one em of the default font high, with column widths fitted to the page width
					// less both margins.
					startY = PtUtil.toPts(cell.getAttribute("startY"), g2D, null);
					int lineHeight = PtUtil.toPts("1em", g2D, defaultFont);
					int rowNo = 0;

					for (HtmlElement row : cell.getElements()) {
						HtmlElement cols[] = row.getElements();
						int colsSize = cols.length;
						initColWidths(g2D, partPrintTable, colsSize,
								(int) pageFormat.getImageableWidth() - margins.getLeft() - margins.getRight());

						startY = printRowCells(g2D, getDefaultFont(cell), pageFormat, pageIndex, row, rowNo,
								margins.getLeft(), startY, lineHeight);
						rowNo++;
					}
				}
			}

			// The next row of this data page becomes the next printed page; the last row is left
			// to doPrint.
			if (rowIndex + 1 < rows.length) {
				newPage(pageFormat, pageIndex, null, rowIndex + 1, curDataSection, pageInSection);
			}

			return Printable.PAGE_EXISTS;
		}
	}

	private int printRowCells(Graphics2D g2D, Font font, PageFormat pageFormat, int pageIndex, HtmlElement row,
			int rowNo, int startX, int startY, int cellHeight) throws PrinterException {
		// Walks logical columns of colWidths while idx walks cells; a colspan skips the columns it
		// covers, so spans 2,1,1 over four columns start cells at columns 0, 2 and 3. Zero-width
		// cells are not drawn, and the result is the top of the next line.
		int tableCols = colWidths.length;
		Font defaultFont = font;
		HtmlElement[] rows = row.getElements();
		int idx = 0;
		int x = startX;
		int y = startY;

		HtmlElement cell;
		for (int col = 0; col < tableCols; col++) {
			cell = rows[idx];
			int colWidth = getCellWidth(cell, col);

			idx++;
			if (colWidth > 0) {
				Rectangle rect = new Rectangle(x, y, colWidth, cellHeight);
				printStringFitWidth(g2D, this.getText(cell), rect, defaultFont, readAlignment(cell),
						readPadding(g2D, defaultFont, cell), false, false);
			}

			x += colWidth;
			int cs = getColSpan(cell);
			col += cs - 1;
		}
		return y + cellHeight;
	}

	/**
	 * Returns the first cell content marked partPrint, scanning rows in order, or null when there
	 * is none.
	 */
	private HtmlTable findPartPrintTable(HtmlTable table) {
		int r = 0;
		for (HtmlElement row : table.getElements()) {
			for (HtmlElement cell : row.getElements()) {

				HtmlElement subElement = getElementInCell(cell);
				if (hasClass(subElement, "partPrint")) {
					return (HtmlTable) subElement;
				}
				r++;
			}
		}
		return null;
	}

	@Override
	protected PrintablePage prepareNextPage(HtmlTable table, int sectionLoaded, int sectionCount, int pageInSection) {
		PrintableReportPage nextPage = new PrintablePartPrintPage(null, this.printer, table, sectionLoaded,
				sectionCount, pageInSection);

		nextPage.printTitlePerPage = this.printer.getPrintSetting().isPrintTitlePerPage();
		// Sized sectionCount + 1 so indices 0 to sectionCount are valid, each filled from the same
		// print settings.
		nextPage.sectionTitlePerPage = new boolean[sectionCount + 1];
		nextPage.gridHeaderPerPage = new boolean[sectionCount + 1];

		for (int idx = 0; idx < sectionCount + 1; idx++) {
			nextPage.sectionTitlePerPage[idx] = this.printer.getPrintSetting().isPrintSectionTitlePerPage();
			nextPage.gridHeaderPerPage[idx] = this.printer.getPrintSetting().isPrintGridHeaderPerPage();
		}

		nextPage.printColHeaderPerPage = printer.getPrintSetting().isPrintGridColHeaderPerPage();
		// Cells and row spans still pending from this page are handed to the next one.
		nextPage.carriedCells = this.pendingCells;
		nextPage.carriedRowSpans = this.rowSpanCounts;
		return nextPage;
	}
}
