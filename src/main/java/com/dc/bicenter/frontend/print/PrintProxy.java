/*
 * Adapts a Graphics2D to paging draw operations and drives a print job over a book of page
 * containers. print() asks the user for a printer and a page format, installs the book as the
 * job's pageable, calls the subclass's startNewPage() and then prints. Measuring and drawing use
 * the Graphics2D last passed to setGraphics2D, so one must be set first. The current page is the
 * last one appended to the book, and one is created through startNewPage() when none exists.
 */
package com.dc.bicenter.frontend.print;

import com.dc.bicenter.frontend.print.model.PrintableContainer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * 对Printable的简单代理
 */
public abstract class PrintProxy implements IPagingGraphics {

	protected PageFormat pageFormat;
	/**
	 * The book reports 10000 pages to the printer job no matter how many were actually appended.
	 */
	protected MyBook book = new MyBook(10000);
	Graphics2D graphics;

	public Font getFont(String fontName, int style, int size) {
		return fontFactory.getFont(fontName, style, size);
	}

	protected IFontFactory fontFactory;

	public void print() throws PrinterException {
		PrinterJob printJob = PrinterJob.getPrinterJob();
		PrinterJob.lookupPrintServices();
		PageFormat pf = printJob.defaultPage();
		if (printJob.printDialog()) {
			// pageFormat is assigned before startNewPage() runs, so a new page built by a subclass
			// can read the chosen format.
			pageFormat = printJob.pageDialog(pf);
			printJob.setPageable(book);
			startNewPage();
			printJob.print();
		}
	}

	@Override
	public Dimension getStringDimension(String s, Font font) {
		FontMetrics fm = graphics.getFontMetrics(font);
		// Height is ascent plus descent, so line leading is not included.
		return new Dimension(fm.stringWidth(s), fm.getAscent() + fm.getDescent());
	}

	@Override
	public void printLine(int x1, int y1, int x2, int y2) throws PrinterException {
		graphics.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void printRect(int x1, int y1, int x2, int y2) throws PrinterException {
		// Corners become width and height; for example, (10,20)-(40,60) draws a 30 by 40
		// rectangle.
		graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
	}

	@Override
	public void printString(String s, int left, int top, Font font)
		throws PrinterException {
		// The previous font is restored afterwards so later drawing keeps its own font.
		Font originFont = graphics.getFont();
		graphics.setFont(font);
		graphics.drawString(s, left, top);
		graphics.setFont(originFont);
	}

	@Override
	public Graphics2D getGriphices() {
		return graphics;
	}

	public void setGraphics2D(Graphics2D g) {
		graphics = g;
	}

	public abstract void startNewPage();

	private PrintableContainer findCurrentPage() {
		int lastReadPage = book.getAcctualTotalPage() - 1;
		PrintableContainer curPage;

		if (lastReadPage < 0) {
			startNewPage();
			curPage = findCurrentPage();
		} else {
			curPage = (PrintableContainer) book.getPrintable(lastReadPage);
		}
		return curPage;
	}

	public PrintableContainer getCurrentPage() {
		int lastReadPage = book.getAcctualTotalPage() - 1;
		PrintableContainer curPage;

		// The recursion ends only if startNewPage() appends at least one page to book.
		if (lastReadPage < 0) {
			startNewPage();
			curPage = getCurrentPage();
		} else {
			curPage = (PrintableContainer) book.getPrintable(lastReadPage);
		}
		return curPage;
	}

	protected class MyBook extends Book {
		public MyBook(int totalPage) {
			numberOfPages = totalPage;
		}

		int numberOfPages;
		int appendedPages = 0;

		@Override
		public int getNumberOfPages() {
			return numberOfPages;
		}

		@Override
		public void append(Printable painter, PageFormat format) {
			super.append(painter, format);
			// appendedPages counts real pages, separate from the fixed count given to the job.
			appendedPages++;
		}

		public int getAcctualTotalPage() {
			return appendedPages;
		}
	}
}
