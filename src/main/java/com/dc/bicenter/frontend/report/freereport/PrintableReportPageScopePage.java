/*
 * Splits an HTML-table report into Java2D pages, drawing only the pages that a print scope
 * accepts. doPrintJob loads data pages from the printer and hands each one to printLayoutTable.
 * printLayoutTable walks the table's rows and, for each cell, picks a title, header, data-grid,
 * footer, container or part-print handler by the class of the element nested in that cell. Pages
 * the scope rejects are still laid out in measure-only mode, so row positions and span counters
 * move on as if they had been drawn. A full page is signalled by OutOfPageException and exhausted
 * data by OutOfDataException, and both carry the position where the next pass resumes.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.print.Alignment;
import com.dc.bicenter.frontend.print.EdgeSetting;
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
import java.util.LinkedList;

public class PrintableReportPageScopePage extends PrintableReportScopePage {
	/**
	 * Real page number given to the first page this instance lays out; reset copies it into
	 * realPageIdx.
	 */
	private int pageOffset;
	/**
	 * Zero-based number of the report page being laid out, counting pages the scope skips;
	 * prepareNextPage hands realPageIdx + 1 to the next page as its offset.
	 */
	private int realPageIdx;
	/**
	 * Y where layout starts on this pass: the top margin at first, the y where the previous data
	 * page ran out after a continuation, or the top margin again after a measure-only overflow.
	 */
	private int pageTop;

	public PrintableReportPageScopePage(Book book, ReportPrinter printer,
			HtmlTable doc, int section, int startPage, int partIdx,
			PrintScope printScope, long startRowIdx, int pageOffset) {
		super(book, printer, doc, section, startPage, partIdx, printScope,
				startRowIdx);
		this.pageOffset = pageOffset;
	}
	/**
	 * Each of these three lists holds real page indices that already received that element, so a
	 * page whose table is walked more than once prints it only once. reset clears them.
	 */
	private LinkedList<Integer> titlePrinted = new LinkedList<Integer>();
	private LinkedList<Integer> gridHeaderPrinted = new LinkedList<Integer>();
	private LinkedList<Integer> sectionHeaderPrinted = new LinkedList<Integer>();

	@Override
	protected int doPrintJob(Graphics2D g, PageFormat format, int pageIndex)
			throws PrinterException {
		// Row position restarts from startPosition on every call, because the printing system may
		// ask for the same page index more than once.
		rowIndex = startPosition;
		if (isEnd()) {
			return Printable.NO_SUCH_PAGE;
		}
		pageTop = margins.getTop().intValue();
		int pageNoHeight = 0;
		// With page numbers on, a bottom band is reserved: the height of a sample string plus
		// PtUtil's value for 1cm. A 12-high text and a 28-point centimetre give a band of 40.
		if (printer.printSetting.isPrintPageNo()) {
			int textHeight = getStringDimension(g, "" + "\u7b2c\u4e00\u9875" + "",
					defaultFont).height;
			pageNoHeight = textHeight + PtUtil.toPts("1cm", g, defaultFont);
			margins.setBottom(textHeight + PtUtil.toPts("1cm", g, defaultFont));
		}

		printWidth = (int) format.getImageableWidth();
		printHeight = (int) format.getImageableHeight();

		// Local copies: the OutOfDataException handler advances the local curDataPage to pull in
		// later data pages, and the field is left unchanged.
		int curDataSection = this.curDataSection;
		int curDataPage = this.curDataPage;
		HtmlTable table = printer.loadData(this.curDataSection, this.curDataPage);

		// A null first table means there is no data, and control falls to NO_SUCH_PAGE at the end.
		if (table != null) {
			defaultFont = getDefaultFont(table);
			// Each pass returns a page result, or it continues with either a skipped page or the
			// next data page on the same sheet.
			while (table != null) {
				boolean titleAllowed = true;
				if (isEnd()) {
					return Printable.NO_SUCH_PAGE;
				}
				// Scope pages are one-based, so real page 0 is checked as page 1.
				boolean shouldPrintPage = isShouldPrintPage(realPageIdx + 1);
				if (printer.printSetting.isPrintPageNo() && shouldPrintPage) {
					Rectangle pageNoRect = new Rectangle(margins.getLeft(),
							printHeight - pageNoHeight, printWidth, pageNoHeight);
					printString(
							g,
							String.format("" + "\u7b2c%d\u9875" + "", realPageIdx + 1),
							pageNoRect, defaultFont, new Alignment(
									Alignment.alignment.center, Alignment.valignment.top), padding,
							false);
				}
				// A per-page footer is measured first. It is drawn only if it is taller than zero,
				// shorter than printHeight, and the page is printed. The bottom margin then grows
				// to hold both the page-number band and the footer, so the grid breaks above the
				// footer.
				if (printer.printSetting.isPrintGridFooterPerPage()) {
					int measureFooterHeight = measureFooterHeight(g, format,
							pageIndex, table);
					if (measureFooterHeight > 0
							&& measureFooterHeight < printHeight
							&& shouldPrintPage) {
						margins.setBottom(pageNoHeight + measureFooterHeight);
						printFooter(g, format, pageIndex, table, (int) format
								.getImageableHeight()
								- margins.getBottom());
					}
				}

				try {
					// Skipped pages are laid out with measureOnly, so rowIndex and the span state
					// advance without drawing anything.
					int layoutResult = printLayoutTable(g, format, pageIndex,
							table, pageTop, curDataSection, curDataPage,
							titleAllowed, !shouldPrintPage);
					System.out.println("pageidx / realpageidx :" + pageIndex + "/"
							+ realPageIdx);
					// For a skipped page the loop moves on to the next real page with the same
					// table. For example, a scope that starts at page 3 measures pages 1 and 2 and
					// draws the third pass.
					if (!shouldPrintPage) {
						System.out.println("shouldn't print page :" + realPageIdx);
						realPageIdx += 1;
						continue;
					} else {
						System.out.println("should print page: "+realPageIdx);
						return layoutResult;
					}
				} catch (OutOfDataException e) {
					HtmlTable prevTable = table;
					// With onlyPrintCurDataPage set, no further data page is loaded, and the
					// current table is treated as the last one.
					if (!printer.onlyPrintCurDataPage) {
						table = printer.loadData(curDataSection, curDataPage + 1);
					} else {
						table = null;
					}
					// The next data page continues on the same sheet. pageContinued makes
					// printLayoutTable shift the span counters instead of rebuilding them.
					// rowIndex skips the new grid's column-header rows, and pageTop becomes the y
					// where the previous data stopped.
					if (table != null) {
						pageContinued = true;
						HtmlElement gridElement = findReportGrid(table);
						if (gridElement != null) {
							rowIndex = skipColHeader(gridElement.getElements());
						}
						pageTop = e.position;
						curDataPage += 1;
						int rowPos = 0;
						continue;
					} else {
						// Once all the data is used, the grid footer is printed here unless it is
						// already printed on every page. If the footer reaches past the page, the
						// page is finished and returned without the closing marker.
						if (!printer.printSetting.printGridFooterPerPage) {
							try {
								int footerY = printFooter(g, format, pageIndex,
										prevTable, e.position);
								System.out.println("==y-POS:  "
										+ footerY
										+ "page :"
										+ (printHeight - margins.getTop() - margins
												.getBottom()));
								if (needBreakPage(footerY)) {
									System.out.println("==new page: " + pageIndex);
									finish(format, pageIndex);
									return Printable.PAGE_EXISTS;
								}
							} catch (Exception e1) {
								// A failure while printing the footer is written to the error
								// stream, and the page still completes.
								e1.printStackTrace();
							}
						}
						finish(format, pageIndex);
						// On the last page a fixed marker text is drawn right-aligned in the
						// page-number band.
						Rectangle pageNoRect = new Rectangle(margins
								.getLeft(), printHeight - pageNoHeight, printWidth,
								pageNoHeight);
						printString(g, String.format(""
								+ " \u672b\u9875"
								+ "", pageIndex + 1), pageNoRect, defaultFont,
								new Alignment(Alignment.alignment.right, Alignment.valignment.top),
								padding, false);
						return Printable.PAGE_EXISTS;
					}
				}
			}
			if (isEnd()) {
				return Printable.NO_SUCH_PAGE;
			}
			return Printable.PAGE_EXISTS;
		}
		return Printable.NO_SUCH_PAGE;
	}

	/**
	 * Returns 0 when the page fills, and hands the exact resume position to newPage, or stores it
	 * in rowIndex when only measuring. A grid or container that runs out of rows throws
	 * OutOfDataException with the current y.
	 */
	protected int printLayoutTable(Graphics2D g, PageFormat format,
			int pageIndex, HtmlTable table, int y, int dataSection, int dataPage,
			boolean titleAllowed, boolean measureOnly) throws PrinterException,
			OutOfDataException {
		// One sample line's height sets the spacing: two lines after a title, and half a line
		// after a subtitle.
		int lineHeight = getStringDimension(g, "" + "\u7f3a\u7701" + "",
				defaultFont).height;

		HtmlElement[] rows = table.getElements();
		int sectionRowNo = 0;
		int curDataSection = this.curDataSection;
		int lastSectionIdx = -1;
		int titleGap = lineHeight * 2;
		// topLineY starts at the top margin and is moved below each title or header that is drawn.
		topLineY = margins.getTop();

		initColWidths(g, table);

		for (HtmlElement holder : rows) {
			for (HtmlElement placer : holder.getElements()) {
				HtmlElement elementInCell = getElementInCell(placer);
				// A cell with no nested element holds only title or subtitle text, and its class
				// decides which one.
				if (elementInCell == null) {
					if (hasClass(placer, "title") && titleAllowed) {
						if (isTitlePrintable() && !titlePrinted.contains(realPageIdx)) {
							y = printTitleText(g, format, pageIndex, y,
									getText(placer), getDefaultFont(placer, true),
									measureOnly) + titleGap;
							topLineY = y;
							titlePrinted.add(realPageIdx);
						}
					} else if (hasClass(placer, "subtitle") && isTitlePrintable()) {
						// The subtitle starts titleGap above y, inside the gap left after the
						// title. If the title ends at 100 with a gap of 28, y is 128, the subtitle
						// starts at 100, and with a height of 14 it ends at 114 + 7 = 121.
						y = printTitleText(g, format, pageIndex, y
								- titleGap, getText(placer), getDefaultFont(placer),
								measureOnly) + lineHeight / 2;
						topLineY = y;
					}
					continue;
				}
				// Title areas draw nothing.
				if (hasClass(elementInCell, "titleArea")) {

				} else if (hasClass(elementInCell, "sectionHeader")) {
					// A section header appears on the first page only for section 0, and after
					// that according to the setting, at most once per real page.
					if (isSectionTitlePrintable(curDataSection)
							&& !sectionHeaderPrinted.contains(realPageIdx)) {
						HtmlTable childTable = (HtmlTable) elementInCell;
						String id = childTable.getAttribute("id");
						y = printSectionHeaderFooter(g, format, pageIndex, y,
								childTable, getDefaultFont(childTable),
								Alignment.valignment.top, measureOnly);
						topLineY = y;
						sectionHeaderPrinted.add(realPageIdx);
					}
				} else if (hasClass(elementInCell, "gridHeader")) {
					if (isGridHeaderPrintable()
							&& !gridHeaderPrinted.contains(realPageIdx)) {
						HtmlTable childTable = (HtmlTable) elementInCell;
						String id = childTable.getAttribute("id");
						y = printGridHeaderFooter(g, format, pageIndex, y,
								childTable, getDefaultFont(elementInCell),
								Alignment.valignment.bottom, measureOnly);
						topLineY = y;
						gridHeaderPrinted.add(realPageIdx);
					}
				} else if (hasClass(elementInCell, "regularTable")) {
					// The section attribute must be a decimal integer. Sections before the current
					// one were printed on earlier passes and are skipped.
					int section = Integer.parseInt(elementInCell
							.getAttribute("section"));
					if (section >= curDataSection) {
						HtmlTable childTable = (HtmlTable) elementInCell;
						// When layout moves into a second or later section, rowIndex and dataPage
						// restart at 0, so the new grid begins at its first row.
						if (curDataSection != lastSectionIdx) {
							if (lastSectionIdx >= 0) {
								continuedTable = childTable;
								rowIndex = 0;
								dataPage = 0;
							}
							lastSectionIdx = curDataSection;
						}
						HtmlElement[] tableRows = childTable.getElements();
						int tableCols = getHtmlTableCols(childTable);
						initColWidths(g, childTable, tableCols, printWidth);
						Font defaultFont = getDefaultFont(childTable);
						int headerHeight = getStringDimension(g,
								"" + "\u7f3a\u7701" + "", defaultFont).height
								+ padding.getTop() + padding.getBottom();
						int startRow = rowIndex;
						// A row position of 0 means a fresh start, so the column-header rows are
						// skipped as data.
						if (startRow == 0) {
							startRow = skipColHeader(tableRows);
						}

						// Column headers repeat at the top of the page when enabled, unless
						// startPosition is Integer.MAX_VALUE.
						if (isTopLine(y) && printColHeaderPerPage
								&& startPosition != Integer.MAX_VALUE) {
							y = printColHeader(g, defaultFont, format, pageIndex,
									tableRows, y, measureOnly);
						}
						// The counters carry over from the previous data page and are rebased to
						// the new grid. With counts {5,7} and startRow 3, the minimum is 5, giving
						// {5-5-1+3, 7-5-1+3} = {2,4}. Every column is then free from row startRow,
						// and longer spans keep their extra rows.
						if (pageContinued) {
							int minRow = Integer.MAX_VALUE;
							for (int k = 0; k < rowSpanCounts.length; k++) {
								if (minRow > rowSpanCounts[k]) {
									minRow = rowSpanCounts[k];
								}
							}
							for (int k = 0; k < rowSpanCounts.length; k++) {
								rowSpanCounts[k] = rowSpanCounts[k] - minRow - 1
										+ startRow;
							}
							pageContinued = false;
						} else {
							initRowSpanFacilities(tableCols, startRow);
						}

						try {
							y = printDataGrid(g, defaultFont, format, pageIndex,
									rowSpanCounts, pendingCells, tableRows, dataPage,
									startRow, y, printHeight, measureOnly);
						} catch (OutOfPageException e) {
							// When only measuring, the overflow row becomes the next rowIndex and
							// the next page starts at the top margin. The per-section title and
							// header flags for sections 0 to curDataSection are rebuilt from the
							// settings. When drawing, newPage receives the resume row instead.
							if (measureOnly) {
								rowIndex = e.position;
								pageTop = margins.getTop();
								sectionTitlePerPage = new boolean[curDataSection + 1];
								gridHeaderPerPage = new boolean[curDataSection + 1];
								for (int i = 0; i < curDataSection + 1
										&& i < sectionTitlePerPage.length; i++) {
									sectionTitlePerPage[i] = printer
											.getPrintSetting()
											.isPrintSectionTitlePerPage();
									gridHeaderPerPage[i] = printer
											.getPrintSetting()
											.isPrintGridHeaderPerPage();
								}
								return 0;
							} else {
								newPage(format, pageIndex, childTable,
										e.position, curDataSection, dataPage);
								return 0;
							}
						}
						// More sections move layout on to the next one. Otherwise
						// OutOfDataException carries y, so doPrintJob can place the next data page
						// or the footer below it.
						if (hasMoreSection(rows, sectionRowNo + 1)) {
							curDataSection += 1;
						} else {
							throw new OutOfDataException(y);
						}
					}
				} else if (hasClass(elementInCell, "gridFooter")) {
					HtmlTable childTable = (HtmlTable) elementInCell;
					String id = childTable.getAttribute("id");
					// A grid footer prints once per id, recorded as a printer property, unless
					// footers print on every page.
					if (!printer.getProperty(id, false)
							|| printer.getPrintSetting().isPrintGridFooterPerPage()) {
						y = printGridHeaderFooter(g, format, pageIndex, y,
								childTable, getDefaultFont(elementInCell),
								Alignment.valignment.top, measureOnly);
						printer.setProperty(id, true);
					}
				} else if (hasClass(elementInCell, "sectionFooter")) {
					y = printSectionHeaderFooter(g, format, pageIndex, y,
							(HtmlTable) elementInCell,
							getDefaultFont(elementInCell), Alignment.valignment.top,
							measureOnly);
				} else if (hasClass(elementInCell, "pageContainer")) {
					try {
						// A container that fits throws OutOfDataException, which passes through
						// this catch because only OutOfPageException is caught here.
						y = printContainerTables(g, format, pageIndex,
								(HtmlTable) elementInCell, y, lineHeight, measureOnly);
						throw new OutOfDataException(y);
					} catch (OutOfPageException e) {
						if (measureOnly) {
							rowIndex = e.position;
							pageTop = margins.getTop();
						} else {
							newPage(format, pageIndex++, null, e.position,
									this.curDataSection, dataPage);
						}
						return 0;
					}
				} else if (hasClass(elementInCell, "partPrint")) {
					// startPosition selects one region. Each of its elements is drawn in the
					// rectangle parsed from its "print" attribute, and the next page resumes at
					// startPosition + 1. Past the last region, data is out.
					if (startPosition < elementInCell.getElements().length) {
						HtmlElement subReg = elementInCell.getElements()[startPosition];
						for (HtmlElement place : subReg.getElements()) {
							Rectangle subPageRect = PtUtil.parseRectangle(
									place.getAttribute("print"), g,
									getDefaultFont(elementInCell));
							printString(g, getText(place), subPageRect,
									getDefaultFont(elementInCell), defaultAlignment,
									null, false);
						}
						newPage(format, pageIndex++, null, startPosition + 1,
								this.curDataSection, curDataPage);
					} else {
						throw new OutOfDataException(0);
					}
					return 0;
				} else {
					// Any other class is drawn as a section-style header or footer table.
					y = printSectionHeaderFooter(g, format, pageIndex, y,
							(HtmlTable) elementInCell,
							getDefaultFont(elementInCell), Alignment.valignment.top,
							measureOnly);
				}
			}
			sectionRowNo++;
		}
		return 0;
	}

	/**
	 * Draws the leading column-header rows with their own span counters and stops at the first
	 * non-header row. It returns the y below the headers.
	 */
	protected int printColHeader(Graphics2D g, Font font, PageFormat format,
			int pageIndex, HtmlElement[] rows, int y, boolean measureOnly)
			throws PrinterException {
		int[] spanCounts = new int[colWidths.length];
		HtmlElement[] pending = new HtmlElement[colWidths.length];
		for (int i = 0; i < spanCounts.length; i++) {
			// A value of -1 means every column is free at header row 0, because a counter is
			// skipped only while it is at least the row index.
			spanCounts[i] = -1;
		}
		int rowIdx = 0;
		HtmlElement lastRow = null;
		for (HtmlElement row : rows) {
			if (isColHeader(row)) {
				int rowHeight = calRowHeight(g, font, format, pageIndex, row,
						rowIdx, spanCounts, colWidths);
				int newY = printColHeaderRow(g, font, format, pageIndex,
						spanCounts, pending, row, rowIdx,
						margins.getLeft(), y, rowHeight, measureOnly);
				y += rowHeight;
				rowIdx += 1;
				lastRow = row;
			} else {
				break;
			}
		}
		if (lastRow != null && !measureOnly) {
			drawRowSpanCells(g, font, format, pageIndex, pending, spanCounts,
					lastRow, rowIdx, margins.getLeft(), y);
		}

		// drawRowCells appended one height per header row; those heights are removed so rowHeights
		// keeps only data rows.
		for (int i = 0; i < rowIdx; i++) {
			rowHeights.remove(rowHeights.size() - 1);
		}
		return y;
	}

	private int printColHeaderRow(Graphics2D g, Font font, PageFormat format,
			int pageIndex, int[] spanCounts, HtmlElement[] pending,
			HtmlElement row, int rowIdx, int x, int y, int rowHeight,
			boolean measureOnly) throws PrinterException {
		return drawRowCells(g, font, format, pageIndex, spanCounts, pending, row,
				rowIdx, x, y, rowHeight, measureOnly);
	}

	/**
	 * Draws one row and returns rowHeight. spanCounts[col] is the last row index that column is
	 * covered through. A cell with rowspan 2 in row 0 raises -1 to 1, so row 1 skips that column
	 * and row 2 fills it again.
	 */
	private int drawRowCells(Graphics2D g, Font font, PageFormat format,
			int pageIndex, int[] spanCounts, HtmlElement[] pending,
			HtmlElement row, int rowIdx, int x, int y, int rowHeight,
			boolean measureOnly) throws PrinterException {
		int colCount = colWidths.length;
		Font rowFont = font;
		HtmlElement[] cells = row.getElements();
		int cellIdx = 0;
		if (!measureOnly) {
			drawRowSpanCells(g, rowFont, format, pageIndex, pending, spanCounts,
					row, rowIdx, x, y);
		}
		int cellX = x;
		for (int col = 0; col < colCount; col++) {
			if (spanCounts[col] >= rowIdx) {
				cellX += colWidths[col];
				continue;
			}
			if (cellIdx >= cells.length) //非完全的行，列数比较少
				break;
			HtmlElement cell = cells[cellIdx];
			String attribute = cell.getAttribute("class");
			Font defaultFont = font;
			if (attribute != null && attribute.indexOf("title") >= 0) {
				defaultFont = getDefaultFont(cell, true);
			}
			int cellWidth = getCellWidth(cell, col);
			cellIdx += 1;
			int rowSpan = getRowSpan(cell);
			if (rowSpan > 1) {
				// Cells spanning several rows are parked in pending and drawn later by
				// drawRowSpanCells at their full height.
				pending[col] = cell;
			} else if (cellWidth > 0) {
				Rectangle cellRect = new Rectangle(cellX, y, cellWidth, rowHeight
						* rowSpan);
				HtmlTable containTable = containTable(cell);
				if (containTable == null) {
					if (hasClass(cell, "topLeft2bottomRightLine")) {
						if (!measureOnly)
							printSpecialStyleCell(g, defaultFont, cellRect, cell);
					} else {
						printStringFitWidth(g, getText(cell), cellRect,
								defaultFont, readAlignment(cell),
								readPadding(g, defaultFont, cell), measureOnly);
					}
				} else {
					if (!measureOnly) {
						printEmbedGrid(g, defaultFont, cellRect, containTable);
					}
				}
				if (!measureOnly) {
					EdgeSetting borders = readBorders(cell);
					printRect(g, cellRect.x, cellRect.y, cellRect.width,
							cellRect.height, borders);
				}
			}
			cellX += cellWidth;
			spanCounts[col] += rowSpan;
			int colSpan = getColSpan(cell);
			// A column span adds the same rowSpan to each covered column, and col jumps past them.
			if (colSpan > 1) {
				for (int spanIdx = 1; spanIdx < colSpan; spanIdx++) {
					spanCounts[col + spanIdx] += rowSpan;
				}
			}
			col += getColSpan(cell) - 1;
		}
		rowHeights.add(rowHeight);
		return rowHeight;
	}

	/**
	 * Starting at rowIndex, each container row holds one table that is measured whole and never
	 * split. A table taller than the usable height throws BicenterException. One that does not fit
	 * in the space left throws OutOfPageException with its row, so the next page restarts at that
	 * table.
	 */
	private int printContainerTables(Graphics2D g, PageFormat format,
			int pageIndex, HtmlTable table, int y, int lineHeight,
			boolean measureOnly) throws PrinterException, OutOfPageException {
		Font defaultFont = getDefaultFont(table);
		int textHeight = getStringDimension(g, "" + "\u7f3a\u7701" + "",
				defaultFont).height;
		int startIdx = rowIndex;
		HtmlElement[] rows = table.getElements();
		for (int rowNo = startIdx; rowNo < rows.length; rowNo++) {
			HtmlElement row = rows[rowNo];
			HtmlTable rowTable = getRetualarTableFromHtmlRow(row);
			int tableCols = getHtmlTableCols(rowTable);
			initRowSpanFacilities(tableCols);
			initColWidths(g, rowTable, tableCols, printWidth);
			int calTableHeight = calTableHeight(g, defaultFont, format, pageIndex,
					rowTable, rowSpanCounts, colWidths);

			if (calTableHeight > printHeight - margins.getTop()
					- margins.getBottom()) {
				throw new BicenterException(
						""
								+ "\u6253\u5370\u7eb8\u592a\u5c0f\uff0c\u65e0\u6cd5\u5bb9\u7eb3\u6700\u5c0f\u6253\u5370\u5355\u5143\uff01"
								+ "");
			}
			if (needBreakPage(y + calTableHeight)) {
				throw new OutOfPageException(rowNo);
			}
			y = printTableGrid(g, defaultFont, rowTable, format, pageIndex, y,
					measureOnly);
			// One text line of space follows each table.
			y = y + textHeight;
		}
		rowIndex++;
		return y;
	}

	/**
	 * Rebuilds the span state and column widths for this table. On pages after the first it
	 * repeats the header rows when enabled, then prints from row 0 of the current data page.
	 */
	private int printTableGrid(Graphics2D g, Font font, HtmlTable table,
			PageFormat format, int pageIndex, int y, boolean measureOnly)
			throws PrinterException {
		HtmlElement[] rows = table.getElements();
		int tableCols = getHtmlTableCols(table);
		initRowSpanFacilities(tableCols);
		initColWidths(g, table, tableCols, printWidth);
		int headerHeight = getStringDimension(g, "" + "\u7f3a\u7701" + "",
				getDefaultFont(table)).height
				+ padding.getTop() + padding.getBottom();
		int startRow = 0;
		if (pageIndex > 0 && printColHeaderPerPage) {
			int hdrIdx = 0;
			for (HtmlElement hdrRow : rows) {
				if (isColHeader(hdrRow)) {
					int calRowHeight = calRowHeight(g, font, format, pageIndex,
							hdrRow, hdrIdx, rowSpanCounts, colWidths);
					int newY = printDataGridRow(g, font, format, pageIndex,
							rowSpanCounts, pendingCells, hdrRow, hdrIdx,
							margins.getLeft(), y, calRowHeight, measureOnly);
					y += calRowHeight;
					hdrIdx += 1;
				} else {
					break;
				}

			}
		}
		return printPageDataGrid(g, font, format, pageIndex, rowSpanCounts,
				pendingCells, rows, curDataPage, startRow, y, printHeight,
				measureOnly);
	}

	private int printTitleText(Graphics2D g, PageFormat format, int pageIndex,
			int y, String text, Font font, boolean measureOnly)
			throws PrinterException {
		// A non-greedy pattern strips markup, so "<b>Sales</b>" becomes "Sales". The zero-height
		// rectangle lets the text take the height it needs across the full print width, and y plus
		// that height is returned.
		int height = PrintablePage
				.printStringFitWidth(
						g,
						text.replaceAll("<.+?>", ""),
						new Rectangle(margins.getLeft(), y, printWidth, 0),
						font,
						new Alignment(Alignment.alignment.center, Alignment.valignment.top),
						null, measureOnly);
		return y + height;
	}

	/**
	 * Prints rows from startRow until the page fills, and returns the y below the last row.
	 * startRow advances with each row drawn, so the exception carries the index of the first row
	 * left over. If rows 3 and 4 fit and row 5 does not, it carries 5.
	 */
	protected int printDataGrid(Graphics2D g, Font font, PageFormat format,
			int pageIndex, int[] spanCounts, HtmlElement[] pending,
			HtmlElement[] rows, int dataPage, int startRow, int yPos,
			int maxHeight, boolean measureOnly) throws PrinterException,
			OutOfPageException {

		Font rowFont = font;
		int firstRow = startRow;
		int row = firstRow;
		for (; row < rows.length; row++) {
			curRowIdxInPage = row - firstRow;
			HtmlElement rowEl = rows[row];
			int calRowHeight = calRowHeight(g, rowFont, format, pageIndex, rowEl,
					row, spanCounts, colWidths);
			// A single row taller than the whole print height can never fit, so BicenterException
			// stops the job instead of paging forever.
			if (calRowHeight > maxHeight) {
				throw new BicenterException(
						""
								+ "\u6253\u5370\u7eb8\u592a\u5c0f\uff0c\u65e0\u6cd5\u5bb9\u7eb3\u6700\u5c0f\u6253\u5370\u5355\u5143\uff01"
								+ "");
			}
			if (needBreakPage(yPos + calRowHeight)) {
				// Spans still open are closed at the break, up to the previous row, before the
				// page ends.
				forceDrawRowSpanCells(g, rowFont, format, pageIndex, row - 1,
						margins.getLeft(), yPos);
				System.out.println("curPage: " + realPageIdx + "/" + dataPage
						+ " start row:" + firstRow + " last row:" + row + "  "
						+ rowEl);
				throw new OutOfPageException(startRow);
			}
			int newY = printDataGridRow(g, rowFont, format, pageIndex, spanCounts,
					pending, rowEl, row, margins.getLeft(), yPos, calRowHeight,
					measureOnly);
			rowIndex++;
			// Rows the scope filters out take no vertical space but still advance rowIndex and the
			// span counters.
			if (isShouldPrintRow(row)) {
				yPos += calRowHeight;
			}
			startRow++;

			feedARow();
			// A row can demand a page break after itself, and the next page starts at the
			// following row.
			if (needForcePagging(rowEl)) {
				throw new OutOfPageException(startRow);
			}
		}
		// 末页，绘制所有pending的单元格
		drawRowSpanCells(g, rowFont, format, pageIndex, pending, spanCounts, null,
				row, margins.getLeft(), yPos);

		return yPos;
	}

	/**
	 * Works like drawRowCells, but cells of rows rejected by isShouldPrintRow are not drawn. Such
	 * rows return 0 and record no height, while their spans are still counted so later rows line
	 * up.
	 */
	@Override
	protected int printDataGridRow(Graphics2D g, Font font, PageFormat format,
			int pageIndex, int[] spanCounts, HtmlElement[] pending,
			HtmlElement row, int rowIdx, int x, int y, int rowHeight,
			boolean measureOnly) throws PrinterException {
		int colCount = colWidths.length;
		Font rowFont = font;
		HtmlElement[] cells = row.getElements();
		int cellIdx = 0;
		if (!measureOnly) {

			drawRowSpanCells(g, rowFont, format, pageIndex, pending, spanCounts,
					row, rowIdx, x, y);
		}
		int cellX = x;
		for (int col = 0; col < colCount; col++) {
			if (spanCounts[col] >= rowIdx) {
				cellX += colWidths[col];
				continue;
			}
			if (cellIdx >= cells.length) //非完全的行，列数比较少
				break;
			HtmlElement cell = cells[cellIdx];
			String attribute = cell.getAttribute("class");
			Font defaultFont = font;
			if (attribute != null && attribute.indexOf("title") >= 0) {
				defaultFont = getDefaultFont(cell, true);
			}
			int cellWidth = getCellWidth(cell, col);
			cellIdx += 1;
			int rowSpan = getRowSpan(cell);
			if (rowSpan > 1) {
				pending[col] = cell;
			} else if (cellWidth > 0 && isShouldPrintRow(rowIdx)) {
				Rectangle cellRect = new Rectangle(cellX, y, cellWidth, rowHeight
						* rowSpan);
				HtmlTable containTable = containTable(cell);
				if (containTable == null) {
					if (hasClass(cell, "topLeft2bottomRightLine")) {
						if (!measureOnly)
							printSpecialStyleCell(g, defaultFont, cellRect, cell);
					} else {
						printStringFitWidth(g, getText(cell), cellRect,
								defaultFont, readAlignment(cell),
								readPadding(g, defaultFont, cell), measureOnly);
					}
				} else {
					if (!measureOnly) {
						printEmbedGrid(g, defaultFont, cellRect, containTable);
					}
				}
				if (!measureOnly) {
					EdgeSetting borders = readBorders(cell);
					printRect(g, cellRect.x, cellRect.y, cellRect.width,
							cellRect.height, borders);
				}
			}

			cellX += cellWidth;
			spanCounts[col] += rowSpan;
			int colSpan = getColSpan(cell);
			if (colSpan > 1) {
				for (int spanIdx = 1; spanIdx < colSpan; spanIdx++) {
					spanCounts[col + spanIdx] += rowSpan;
				}
			}
			col += getColSpan(cell) - 1;
		}
		if (isShouldPrintRow(rowIdx)) {
			rowHeights.add(rowHeight);
			return rowHeight;
		} else {
			return 0;
		}
	}

	/**
	 * The first real page always gets the title. Later pages follow the per-page title setting.
	 */
	private boolean isTitlePrintable() {
		if (realPageIdx == 0) {
			return true;
		}
		return printer.getPrintSetting().isPrintTitlePerPage();
	}

	/**
	 * On the first real page only section 0 may show its header.
	 */
	private boolean isSectionTitlePrintable(int section) {
		if (realPageIdx == 0) {
			if (section == 0) {
				return true;
			} else {
				return false;
			}
		}
		return printer.getPrintSetting().isPrintSectionTitlePerPage();
	}

	private boolean isGridHeaderPrintable() {
		if (realPageIdx == 0) {
			return true;
		}
		return printer.getPrintSetting().isPrintGridHeaderPerPage();
	}

	@Override
	protected void reset() {
		super.reset();
		realPageIdx = pageOffset;
		gridHeaderPrinted.clear();
		sectionHeaderPrinted.clear();
		titlePrinted.clear();
	}

	@Override
	protected PrintablePage prepareNextPage(HtmlTable doc, int section,
			int startPage, int partIdx) {
		PrintableReportPage result = new PrintableReportPageScopePage(null,
				printer, null, section, startPage, partIdx, scopeDef,
				curTotalRowIdx, this.realPageIdx + 1);
		result.printColHeaderPerPage = printer.getPrintSetting()
				.isPrintGridColHeaderPerPage();
		result.carriedCells = pendingCells;
		result.carriedRowSpans = rowSpanCounts;
		return result;
	}

	/**
	 * The page number is one-based.
	 */
	protected boolean isShouldPrintPage(int page) {
		return scopeDef.shouldPrintPage(page);
	}

}
