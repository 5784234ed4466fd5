/*
 * Prints a report's data grid page by page while honouring a PrintScope that selects which columns
 * and rows appear. A running overall row counter, started from the value handed over by the
 * previous page, decides row visibility, so rows outside the scope are still laid out but add no
 * height. Cells spanning several rows are parked in a pending array and drawn later, upward from
 * the current y position, over the summed heights of the last printed rows. printDataGrid throws
 * OutOfPageException with the row to resume from, and prepareNextPage builds the following page
 * carrying over the counter, pending cells and open span counts.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.print.EdgeSetting;
import com.dc.bicenter.frontend.print.model.PrintablePage;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlTable;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

public class PrintableReportScopePage extends PrintableReportPage {
	
	/**
	 * Decides column and row visibility for every scope check in this class.
	 */
	protected PrintScope scopeDef;
	
	/**
	 * Zero-based count of data rows consumed so far across pages; advanced by feedARow after each
	 * row and rewound by reset.
	 */
	protected long curTotalRowIdx = 0;
	/**
	 * Counter value this page starts from, supplied by the previous page through prepareNextPage.
	 */
	private long startTotalRowIdx = 0;
	protected int curRowIdxInPage;
	/**
	 * Counts rows handed to printDataGridRow by printDataGrid, whether or not they are in scope.
	 */
	private int printedRowCount;
	
	 
	public PrintableReportScopePage(Book book, ReportPrinter printer, PrintScope scopeDef
			, long startTotalRowIdx) {
		super(book, printer);
		this.scopeDef = scopeDef;
		this.startTotalRowIdx = startTotalRowIdx;
	}
	
	public PrintableReportScopePage(Book book, ReportPrinter printer
			, HtmlTable titleAndToolbarTable, int colHeaderCount
			, int gridCount, int recordCount
			, PrintScope scopeDef, long startTotalRowIdx) {
		super(book, printer, titleAndToolbarTable, colHeaderCount, gridCount, recordCount);
		this.scopeDef = scopeDef;
		this.startTotalRowIdx = startTotalRowIdx;
	}
	
	
	public PrintScope getScopeDef() {
		return scopeDef;
	}
	
	protected void resetTotalRowIdx() {
		curTotalRowIdx = startTotalRowIdx;
	}
	
	protected void feedARow() {
		curTotalRowIdx++;
	}
	
	@Override
	protected void reset() {
		resetTotalRowIdx();
		super.reset();
	}
	
	/**
	 * 是否是需要打印出来的列
	 */
	@Override
	protected boolean isShouldPrintCol(int colIdx) {
		return this.scopeDef.sholdPrintCol(colIdx);
	}
	
	/**
	 * 是否是需要打印出来的行
	 */
	protected boolean isShouldPrintRow(int rowIdx) {
		// The answer depends on curTotalRowIdx, converted to the one-based number the scope
		// expects, so callers must ask before feedARow advances the counter for the current row.
		return this.scopeDef.sholdPrintRow(this.curTotalRowIdx + 1);
	}
	
	/**
	 * @param rowIdx 该行在当前打印的表格中是第几行
	 */
	private boolean checkRowPrintable(int rowIdx) {
		// Unlike isShouldPrintRow, this passes the given index straight to the scope.
		return this.scopeDef.sholdPrintRow(rowIdx);
	}
	
	@Override 
	protected int printDataGrid(Graphics2D newG, Font gridDefaultFont, PageFormat pf, int pageIndex
			, int[] openedRowSpanCells, HtmlElement[] pendingCells
			, HtmlElement[] dataRows, int startRow, int beginPageYPos, int maxHeight) throws PrinterException, OutOfPageException {
		Font dataCellDefaultFont = gridDefaultFont;
		int pageStartRow = startRow;
		int curRowIdxInUnBreaked = pageStartRow;//如果被分页打断了，记录下当时的行索引, 这里临时把页中的行变成整个表的总行，下面有个printedRowCount++的动作又把它变回页中行
		for(; curRowIdxInUnBreaked < dataRows.length; curRowIdxInUnBreaked++) {
			this.curRowIdxInPage = curRowIdxInUnBreaked - pageStartRow;//在当前页面中是第几行
			HtmlElement dataRow = dataRows[curRowIdxInUnBreaked];
			int rowHeight = calRowHeight(newG, gridDefaultFont, pf, pageIndex, dataRow, curRowIdxInUnBreaked, openedRowSpanCells, colWidths);
			// A single row taller than the printable area cannot fit on any page, so printing
			// stops with an error.
			if(rowHeight > maxHeight) 
				throw new BicenterException("打印纸太小，无法容纳最小打印单元！"); 
			
			// On overflow, merged cells still open above are closed off at the current y before
			// leaving; startRow then equals the row that did not fit, e.g. starting at 5 with rows
			// 5 and 6 printed it is 7, and the next page resumes there.
			if(needBreakPage(beginPageYPos + rowHeight)) {
				//----画跨页行。这里只是需要画上横线，而竖线在新页面提前画下，所以这里需要减一
				forceDrawRowSpanCells(newG, dataCellDefaultFont, pf, pageIndex, curRowIdxInUnBreaked - 1, margins.getLeft(), beginPageYPos);
				throw new OutOfPageException(startRow);//这是默认的第一行的索引
			}
			int cellTopYPos = beginPageYPos;
			this.printDataGridRow(newG, dataCellDefaultFont, pf, pageIndex
					, openedRowSpanCells, pendingCells , dataRow
					, curRowIdxInUnBreaked, margins.getLeft(), cellTopYPos, rowHeight);
			printedRowCount++;
			// Out-of-scope rows still pass through printDataGridRow, which keeps the span
			// bookkeeping, but they take no vertical space.
			if(this.isShouldPrintRow(curRowIdxInUnBreaked)) {
				beginPageYPos += rowHeight;
			}
			startRow++;
			feedARow();
			// A row may demand a page break after itself; the thrown index then points at the
			// following row.
			if(needForcePagging(dataRow)) {
				throw new OutOfPageException(startRow);//这是下一页需要开始打印的第一行的索引
			}
		}
		
		//--- 是否需要画完表格的竖线
		int rowRightYPos = beginPageYPos;
		// After the last row, passing a null row flushes pending merged cells whose span has
		// ended, drawing them above the final y position.
		drawRowSpanCells(newG,dataCellDefaultFont, pf, pageIndex
			, pendingCells, openedRowSpanCells, null
			, curRowIdxInUnBreaked, margins.getLeft(), rowRightYPos) ;
		return beginPageYPos;
	}
	
	@Override
	protected PrintablePage prepareNextPage(HtmlTable headerTitle, int colHeaderCount, int gridCount, int recordCount) {
		PrintablePage newPage = null;
		// The new page starts its overall row counter where this one stopped so scope checks
		// continue across pages; book and title table are passed as null.
		PrintableReportPage p = new PrintableReportScopePage(null, printer, null, colHeaderCount, gridCount, recordCount, scopeDef, this.curTotalRowIdx);
		p.printTitlePerPage = printer.getPrintSetting().isPrintTitlePerPage();
		p.sectionTitlePerPage = new boolean[gridCount + 1];
		p.gridHeaderPerPage = new boolean[gridCount + 1];
		// Flags are indexed up to gridCount inclusive, hence gridCount + 1 entries, all set from
		// the same print settings.
		for(int i = 0; i < gridCount + 1; i++) {
			p.sectionTitlePerPage[i] = printer.getPrintSetting().isPrintSectionTitlePerPage();
			p.gridHeaderPerPage[i] = printer.getPrintSetting().isPrintGridHeaderPerPage();
		}
		p.printColHeaderPerPage = printer.getPrintSetting().isPrintGridColHeaderPerPage();
		// The arrays themselves are handed over, so the next page continues with the same
		// merged-cell state.
		p.carriedCells = this.pendingCells;
		p.carriedRowSpans = this.rowSpanCounts;
		newPage = p;
		return newPage;
	}
	
	/**
	 * @param row 以0开始的行索引, 指的是当前表中第多少行，而不考虑不打印的情形
	 * @param dataCell
	 */
	private int getVisibleRowSpan(int row, HtmlElement dataCell) {
	  // Shrinks the declared rowspan by one for each step that isShouldPrintRow reports as out of
	  // scope.
	  int rowSpan = getRowSpan(dataCell);
	  for(int r = 0; r < rowSpan; r++) {
	    int curSpanRow = row + r;//这里要以curTotalRowIdx 还是curRowIdx? 需要试一下
	    if(!isShouldPrintRow(curSpanRow)) {
	      rowSpan--;
	    }
	  }
	  return rowSpan;
	}
	
	protected void drawRowSpanCells(Graphics2D newG , Font dataCellDefaultFont,PageFormat pf, int pageIndex
			, HtmlElement[] prevPendingCells 
			, int[] openedRowSpanCells
			, HtmlElement dataRow
			, int curRowIdx /***即将绘制的行为当前页的第多少行，从1开始算*/
			, int cellLeftXPos , int cellTopYPos) throws PrinterException {
		// On the first data page the column header rows precede the data rows, so their count is
		// subtracted when translating curRowIdx for the scope check.
		int dataCellsStartOffset = 0;
		if(curDataPage == 0)
			dataCellsStartOffset = colHeaderCount;
		int xpos = cellLeftXPos;
		int colIdxInPage = 0;//PrintScope内的逻辑索引
		for(int prevPendingIdx = 0; prevPendingIdx < openedRowSpanCells.length; prevPendingIdx++, colIdxInPage++) {
			// A slot value at or beyond curRowIdx means the merged cell still covers the row about
			// to be drawn, so it is not finished yet.
			if(openedRowSpanCells[prevPendingIdx] >= curRowIdx) {
				continue;
			}
			xpos = cellLeftXPos;
			if(prevPendingCells[prevPendingIdx] == null) continue;
			// x is rebuilt from the left edge by summing the widths of all earlier columns.
			for(int t = 0; t < prevPendingIdx; t++) {
				xpos += colWidths[t];
			}
			
			HtmlElement dataCell = prevPendingCells[prevPendingIdx];
			
			//----判断该行是否可以不绘制，取决于是否需要提前分页
			int rowSpan = getRowSpan(dataCell);
			int spanCount = rowSpan;
			// Checks row curRowIdx minus the offset, then one less, and so on; e.g. curRowIdx 10,
			// offset 2 and rowspan 3 check rows 8, 7 and 6.
			for(int r = 0; r< spanCount; r++) {
				if(!checkRowPrintable(curRowIdx - r - 1 - dataCellsStartOffset + 1)) {
					rowSpan--;
				}
			}
			// A span with no printable rows ends the whole pass, leaving any later pending slots
			// untouched.
			if(rowSpan <= 0)
				return;//如果前面的单元格都不打印了，那么后面肯定也不打印了。 另外剩余的prevPendingCells也一定是null，所以跳出
			//----
			
			//---计算其实高度
			int realHeight = 0;
			// rowHeights holds only printed rows, so its last rowSpan entries are the heights the
			// merged cell covers; fewer entries than rowSpan just yield a shorter cell.
			for(int r= 0; r < rowSpan; r++) {
				if((rowHeights.size() - 1 - r) >= 0)
				  realHeight += rowHeights.get(rowHeights.size() - 1 - r);
			}
			if(realHeight > 0) {
				int cellWidth = this.getCellWidth(dataCell, colIdxInPage);
				// The cell is drawn upward, ending at cellTopYPos, the top of the row now being
				// started.
				int yPos = cellTopYPos - realHeight;
				Rectangle newRect = new Rectangle(xpos, yPos, cellWidth, realHeight);
				if(hasClass(dataCell, "topLeft2bottomRightLine")) {
					printSpecialStyleCell(newG, dataCellDefaultFont, newRect, dataCell);
				} else {
					//---判断是否需要竖着打印文本
					String style =  dataCell.getAttribute("style");
					if(style != null && style.indexOf("orientation:vertical") >= 0) {
						printStringVertical(newG, getText(dataCell), newRect, dataCellDefaultFont, readAlignment(dataCell), this.padding, false);
					} else {
						printStringFitWidth(newG, getText(dataCell), newRect, dataCellDefaultFont
								, readAlignment(dataCell)
								, this.padding);
					}
				}
			
				
				//--- 第一个单元格的左边框可能是要调整的单元格本身
				EdgeSetting baseEdgeDef = this.readBorders(dataCell);
				this.printRect(newG, newRect.x, newRect.y, newRect.width, newRect.height, baseEdgeDef);
			}
			// Clearing the slot ensures each merged cell is painted once.
			prevPendingCells[prevPendingIdx] = null;//不再跨页了
		}
	}

	@Override
	protected int printDataGridRow(Graphics2D newG, Font dataCellGroupDefaultFont, PageFormat pf, int pageIndex, int[] openedRowSpanCells
			, HtmlElement[] prevPendingCells, HtmlElement dataRow , int curRowIdx
			, int cellLeftXPos, int cellTopYPos, int rowHeight)  throws PrinterException {
		return printDataGridRow(newG, dataCellGroupDefaultFont, pf, pageIndex, openedRowSpanCells, prevPendingCells, dataRow, curRowIdx, cellLeftXPos, cellTopYPos, rowHeight, false);
	}
	
	/**
	 * Prints every remaining row from curRowIdx with no page-break checks, jumping to a row's
	 * designed y when getAdjustYPos gives one, and returns the y below the last in-scope row.
	 */
	protected int printPageDataGrid(Graphics2D newG, Font gridDefaultFont, PageFormat pf, int pageIndex
			, int[] openedRowSpanCells, HtmlElement[] pendingCells
			, HtmlElement[] dataRows, int startRow , int curRowIdx ,int beginPageYPos , int maxHeight ,boolean check) throws PrinterException {
		int r = curRowIdx;
		Font dataCellDefaultFont = gridDefaultFont;
		int curRowIdxInUnBreaked = r;
		for(; r < dataRows.length; r++) {
			HtmlElement dataRow = dataRows[r];
			Integer designedYPos = this.getAdjustYPos(dataRow);
			if(designedYPos != null) {//用户指定了绝对坐标
				beginPageYPos = designedYPos;
				System.out.println("=====adjust yPos to " + beginPageYPos);
			}
			int rowHeight = calRowHeight(newG, gridDefaultFont, pf, pageIndex, dataRow, curRowIdxInUnBreaked, openedRowSpanCells, colWidths);
			int cellTopYPos = beginPageYPos;
			printDataGridRow(newG, dataCellDefaultFont, pf, pageIndex
					, openedRowSpanCells, pendingCells , dataRow
					, curRowIdxInUnBreaked, margins.getLeft(), cellTopYPos, rowHeight, check);
			if(this.isShouldPrintRow(curRowIdxInUnBreaked)) {
				beginPageYPos += rowHeight;
			}
			curRowIdxInUnBreaked++;
			feedARow();
		}
		return beginPageYPos;
	}
	
	
	
	
	protected int printDataGridRow(Graphics2D newG, Font dataCellGroupDefaultFont ,PageFormat pf, int pageIndex, int[] openedRowSpanCells
			, HtmlElement[] prevPendingCells ,HtmlElement dataRow , int curRowIdx
			, int cellLeftXPos, int cellTopYPos, int rowHeight, boolean check) throws PrinterException {
		int allCellsUsedCount = colWidths.length;
		Font dataCellDefaultFont = dataCellGroupDefaultFont;
		HtmlElement[] dataCells = dataRow.getElements();
		int dataCellIdx = 0;
	  	//----先画出所有上一行剩下来的那些合并的单元格。这样，如果两个合并的单元格之间有空隙，那么就避免刷去有值的单元格
		  if (!check) {
			  // Pending merged cells are drawn before this row's own cells; in check mode every
			  // drawing call is skipped except printStringFitWidth, which receives the flag.
			  this.drawRowSpanCells(newG,dataCellDefaultFont, pf, pageIndex
						, prevPendingCells, openedRowSpanCells, dataRow
						, curRowIdx, cellLeftXPos, cellTopYPos) ;
		  }
					//---------- 画一行
		for(int colIdx = 0; colIdx < allCellsUsedCount; colIdx++) {
			// Slot values count the rows a column is taken up to: e.g. a slot at 4 given a rowspan
			// of 3 becomes 7, so rows indexed up to 7 skip that column and a drawRowSpanCells call
			// for row 8 paints the merged cell.
			if(openedRowSpanCells[colIdx] >= curRowIdx) {//当前这个单元格已经被上一行占用了。
				cellLeftXPos += colWidths[colIdx];
				continue;
			}
			if(dataCellIdx >= dataCells.length)//非完全的行，列数比较少
				break;
			HtmlElement dataCell = dataCells[dataCellIdx];
			String cellClz = dataCell.getAttribute("class");
			if(cellClz != null && cellClz.indexOf("title") >= 0) {
				dataCellDefaultFont = getDefaultFont(dataCell, true);//标题类的单元格，使用粗体
			} else
				dataCellDefaultFont = dataCellGroupDefaultFont;
			
		
			int cellWidth =  this.getCellWidth(dataCell, colIdx);
		
			dataCellIdx++;
			// Cells spanning more than one row are only parked here; drawRowSpanCells paints them
			// once the span ends and the covered heights are known.
			int rowSpan = this.getRowSpan(dataCell);
			//让它占位
			if(rowSpan > 1)
				prevPendingCells[colIdx] = dataCell;
			else {
				// Single-row cells are painted only when they have width and the current row is in
				// scope.
				if(cellWidth > 0 && isShouldPrintRow(curRowIdx)) {
					Rectangle rect = new Rectangle(cellLeftXPos , cellTopYPos, cellWidth, rowHeight*rowSpan );
					HtmlTable embedGrid = this.containTable(dataCell);
					if(embedGrid == null) {
						if(hasClass(dataCell, "topLeft2bottomRightLine")) {
							if (!check) {
								printSpecialStyleCell(newG, dataCellDefaultFont, rect, dataCell);
							}
						} else {
							printStringFitWidth(newG, getText(dataCell), rect, dataCellDefaultFont
								, readAlignment(dataCell), readPadding(newG, dataCellDefaultFont, dataCell), check);
						}
					} else if (!check) {
						printEmbedGrid(newG, dataCellDefaultFont, rect, embedGrid);
					}
					if (!check) {
						EdgeSetting edge = this.readBorders(dataCell);
						this.printRect(newG, rect.x, rect.y, rect.width, rect.height, edge);
					}
				}
			}
			cellLeftXPos += cellWidth;
		
			
			// Every column a cell covers through colspan is marked as taken for its rowspan, and
			// colIdx skips past them; e.g. colspan 3 at column 2 marks columns 2 to 4 and the loop
			// continues at 5.
			openedRowSpanCells[colIdx] += rowSpan;
			int colspan = this.getColSpan(dataCell);
			if(colspan > 1) {
				for(int t = 1; t < colspan; t++) {//让多长就占多少单元格
					openedRowSpanCells[colIdx + t] += rowSpan;
				}
			}
			colIdx = colIdx + (this.getColSpan(dataCell) - 1);
		}
		// Only in-scope rows are recorded in rowHeights, which drawRowSpanCells sums; out-of-scope
		// rows report zero height.
		if(this.isShouldPrintRow(curRowIdx)) {//这里还没有加1，所以直接拿来用
			rowHeights.add(rowHeight);
			return rowHeight;
		} else
			return 0;
	}
}
