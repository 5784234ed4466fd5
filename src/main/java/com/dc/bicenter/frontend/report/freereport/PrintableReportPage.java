/*
 * Renders one page of a report laid out as nested HTML tables for Java printing, and queues a
 * fresh PrintableReportPage through the ReportPrinter when content continues past the page.
 * doPrint runs doPrintJob, which loads this page's data table, reserves room for the page number
 * and footers, and hands the layout to printLayoutTable. printLayoutTable walks titles, headers,
 * data grids and footers downward while y tracks the next free position. Data rows share the
 * pendingCells, rowSpanCounts and rowHeights state, so a cell spanning several rows is drawn after
 * its last row. OutOfPageException ends a full page, and OutOfDataException reports that the
 * loaded data is used up.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.print.Alignment;
import com.dc.bicenter.frontend.print.EdgeSetting;
import com.dc.bicenter.frontend.print.LineStyle;
import com.dc.bicenter.frontend.print.model.PrintablePage;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlSpan;
import com.dc.bicenter.frontend.web.html.HtmlTable;
import com.dc.bicenter.frontend.web.html.HtmlTableHeader;
import com.dc.bicenter.frontend.web.html.HtmlUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.ArrayList;

/**
 * Each instance covers a single page, and its starting fields are final; content that spills past
 * this page goes to a new instance created by newPage.
 */
public class PrintableReportPage extends PrintablePage {
	/**
	 * 构造
	 *@param book: 打印簿
	 *@param printer: 报表打印器
	 */
	public PrintableReportPage(Book book, ReportPrinter printer) {
		// Starts at row 0 of data section 0 and data page 0, with no continued table.
		this(book, printer, null, 0, 0,0);
	
	}

	/**
	 *
	 *@param book: 打印簿
	 *@param printer: 报表打印器
	 *@param table: 跨页的表格
	 *@param p: 起始打印位置，-1 表示打印结束
	 *@param startSection: 起始数据段
	 *@param curDataPage: 当前数据页号
	 */
	public PrintableReportPage(Book book, ReportPrinter printer, HtmlTable table, int p, int startSection,int curDataPage) {
		super(book);

		this.printer = printer;
		this.curDataPage = curDataPage;
		this.continuedTable = table;
		this.curDataSection = startSection;
		// rowIndex begins at the start row and is advanced as rows are printed; doPrintJob resets
		// it from startPosition on every pass.
		startPosition = p;
		rowIndex = p;
		// Default cell padding, in the order left, top, right, bottom. readPadding returns a copy
		// when it overrides the left side, so this object stays the default for every cell.
		padding = new EdgeSetting<Integer>(2, 0, 2, 5);
		// Margins start at zero; doPrintJob raises the bottom margin to reserve the page-number
		// strip and any per-page footer, and needBreakPage subtracts it from the usable height.
		margins = new EdgeSetting<Integer>(0, 0,0,0);

		// The printer must not be null. doPrintJob later replaces this font with getDefaultFont of
		// the loaded table, which keeps it unless the table sets defFamily.
		defaultFont = printer.getFont("宋体",12, Font.PLAIN);
	}

	static final Alignment defaultAlignment = new Alignment();    //默认居中对齐
	/**
	 * For data grids this is the row at which printing resumes. For partPrint content it selects
	 * the sample element to print. isEnd tests it for -1.
	 */
	final int startPosition;                                      // 起始打印位置，-1 表示打印结束
	/**
	 * printDataGrid increments it once per printed row, and printPageContainer increments it once
	 * per container pass.
	 */
	int rowIndex = 0;                                             // 当前打印行的行号

	protected final int curDataPage;    // 当前数据页号
	/**
	 * Index of the data section this page starts in. It is passed to printer.loadData and indexes
	 * sectionTitlePerPage and gridHeaderPerPage.
	 */
	protected final int curDataSection;

	HtmlTable continuedTable = null;                               // 当前继续打印的表格
	EdgeSetting<Integer> margins;     //页面边距
	EdgeSetting<Integer> padding;                   // 表格内边距
	/**
	 * Both are set from the PageFormat's imageable width and height, truncated to int, at the
	 * start of each doPrintJob.
	 */
	int printWidth,printHeight;              //可用打印区域大小

	/**
	 * Indexed by column. printCells fills a slot when a cell's rowspan exceeds 1, and
	 * drawCompletedRowSpans clears it once the cell's last row has been printed.
	 */
	HtmlElement[] pendingCells; // 已在前面的行中打印，但未打印结束的单元格， 将在后面继续该单元格内容的打印。
	/**
	 * Per column, the index of the last row already occupied; a column whose value is at least the
	 * current row number is covered by a spanning cell and is skipped. Example: a counter of 3
	 * plus a rowspan of 3 placed at row 4 becomes 6, so rows 5 and 6 skip that column.
	 */
	int[] rowSpanCounts; // "行跨"计数
	/**
	 * Width of each column of the grid being printed, produced by computeColWidths; printCells,
	 * calRowHeight and the span drawing all index it by column.
	 */
	int[] colWidths;
	/**
	 * One entry per printed row, in order. Spanning cells sum its last entries to get their
	 * height, and printColHeader removes its own entries again afterwards.
	 */
	ArrayList<Integer> rowHeights = new ArrayList<Integer>(); // 已打印的已通过某行列表示的单元格的行高。将此行高传递到后面继续打印这些单元格
	Font defaultFont;

	protected ReportPrinter printer;



	/**
	 * The y at which the current content block begins on this page. A split spanning cell drawn
	 * exactly at this y keeps its top border, and column headers repeat only when a grid starts
	 * here.
	 */
	int topLineY;

	boolean printTitlePerPage = true;                          // 打印每页抬头，默认打印在每页打印
	boolean printColHeaderPerPage = true;                      // 每页打印列头，默认打印在每页打印
	/**
	 * Both arrays are indexed by data section; printLayoutTable treats a null array, or an index
	 * past its end, as true.
	 */
	boolean[] sectionTitlePerPage;                             // 每段落标题是否每页打印,默认为true
	boolean[] gridHeaderPerPage;                               // 每页是否打印报表头

	/**
	 * reset clears these on each doPrint, so the section header and the grid header are drawn at
	 * most once per rendering of the page.
	 */
	boolean sectionHeaderPrinted, gridHeaderPrinted;

	/**
	 * Only prepareNextPage sets these, from the previous page's pendingCells and rowSpanCounts;
	 * resetRowSpanState then copies them into this page's arrays instead of starting fresh.
	 */
	HtmlElement[] carriedCells; //跨页单元格信息
	int[] carriedRowSpans;     //跨页单元格信息

	/**
	 * Number of leading column-header rows found by the most recent skipColHeader call.
	 */
	int colHeaderCount = 0;
	/**
	 * doPrintJob sets this when it moves to the next data page while staying on the same printed
	 * page; printLayoutTable then rebases rowSpanCounts instead of reinitialising them.
	 */
	boolean pageContinued = false;  // 页面延续。如果当前页是上一页的延续，则为true,否则为false

	public static final String PrintColWidthsPattern = "\\s*[,，]*\\s*\\d+([.]\\d+)?\\s*(em|cm|pt|%)?\\s*[,，]*\\s*[,，]*)+";    // 列宽度格式
	/**
	 * 解析列宽定义，按逗号拆分
	 */
	public static String[] parsePrintColWidths(String colWidths) {
		// Splits on ASCII or full-width commas. String.split drops trailing empty strings, so
		// "100,," yields one entry and the remaining columns count as unspecified.
		return colWidths.split("[,，]");
	}


	/**
	 * Hook that takes a 1-based column number; returning false gives that column zero width in
	 * computeColWidths.
	 */
	protected boolean isShouldPrintCol(int colIndex) {
		return true;
	}

	/**
	 * Converts the colWidths list into one width per column. em, cm and % entries are converted, a
	 * bare number is used as is, and columns without a value share equally whatever is left of
	 * printWidth. Example: printWidth 500, four columns and "100,20%" give 100 and 100, leaving
	 * 300 for the two unspecified columns, 150 each.
	 */
	private int[] computeColWidths(Graphics2D g, Font font, int printWidth, int cols, String colWidths) {
		int[] r;
		String[] svals = parsePrintColWidths(colWidths);
		r = new int[cols];
		double dval;
		String sval;

		// noWdCount counts the columns waiting for a share of the remainder; curWd is what the
		// specified columns leave of printWidth.
		int noWdCount = 0;
		int curWd = printWidth;
		for (int i=0;i<r.length;i++) {
			if (!isShouldPrintCol(i+1)){
				r[i]=0;
				continue;
			}

			// Entries past the end of the list, and blank entries, are marked -1 and filled in by
			// the second pass.
			if (i >= svals.length) {
				r[i] = -1; // 未指定宽度
				noWdCount++;
				continue;
			}
			sval = svals[i].replaceAll("\\s", ""); //宽度
			if (sval.length() <= 0){  //列宽无定义
				r[i] = -1;
				noWdCount++;
				continue;
			}

			sval = StringUtil.grep(sval, "\\d+([.]\\d+)?"); //获取数字部分
			// A literal 0 gives the column no width; it is neither deducted from curWd nor given a
			// share.
			if (sval.equals("0")) {
				r[i] = 0;
				continue;
			}
			dval = Double.parseDouble(sval);
			// The unit is what remains of the space-free entry once the number is removed; for
			// example, "2.5cm" leaves "cm".
			String units = svals[i].replaceAll("\\s", "").replace(sval, "");
			// em is scaled by the width of one CJK character in the table's font, through
			// emToPixels. cm goes through inches at 72 units each: 2.5cm gives
			// (int)(2.5*0.3937*72) = 70.
			if (units.equalsIgnoreCase("em") ) { // 根据字符判断
				r[i] = emToPixels(g, font, dval);
			} else if (units.equalsIgnoreCase("cm")) {
				// Centimeter
				r[i] = (int) (dval * 0.3937 * 72);
			}
			else if (units.equalsIgnoreCase("%")){ //百分比
				// A percentage is taken of the full printWidth, not of the remainder: 20% of 500
				// is 100.
				r[i] = (int) (dval *printWidth/100);
			}
			else {
				// Any other unit, including pt and a missing unit, is taken as a raw number.
				r[i] = (int) dval;             //默认无单位
			}
			// Every converted width is subtracted, including one wider than the page, so curWd can
			// go negative.
			curWd -= r[i];
		}

		// Second pass. If the fixed widths already exceed printWidth, unspecified columns get 0;
		// otherwise each gets an equal integer share, and the remainder of the division is
		// dropped.
		for (int i=0;i<r.length;i++)
			if (r[i]==-1) {
				if (curWd < 0)
					r[i]=0;
				else
					r[i] = curWd / noWdCount;
			}
		return r;
	}

	//将元素转化成像素
	protected  int convertLength(String style,int parentLength) throws  Exception{                           //注意父元素的长度（百分比）
		String sval = StringUtil.grep(style, "\\d+([.]\\d+)?"); //获取数字部分
		if (sval.equals("0")) {        //0值
			return 0;
		}
		Double dval = Double.parseDouble(sval);
		// Unlike computeColWidths, this does not strip spaces, so the unit must follow the number
		// directly; "2 cm" leaves " cm" and throws.
		String units = style.replace(sval, "");
		if (units.equalsIgnoreCase("cm")) {
			// Centimeter
			return  (int) (dval * 0.3937 * 72);
		}
		else if (units.equalsIgnoreCase("in")){
			return (int) (dval*72);
		}
		else if (units.equalsIgnoreCase("%")){ //百分比
			return (int) (dval *parentLength/100);
		}
		else {
			throw  new Exception("not support unit, just suport cm,%!");

		}
	}


	/**
	 * Estimates one em as the printed width of the character 国 in the given font, multiplies it by
	 * dval and truncates the result to int.
	 */
	private int emToPixels(Graphics2D g, Font font, Double dval) {
		int r;
		Dimension2D d = PrintablePage.getStringDimension(g, "国", font);              //根据汉字的宽度估算出font的大小
		r = (int) (d.getWidth() * dval);
		return r;
	}


	/**
	 * Uses the element's defFamily and defFontSize attributes, falling back to the page's
	 * defaultFont.
	 */
	protected Font getDefaultFont(HtmlElement htmlElement) {            //表格元素的默认字体
		return getDefaultFont(htmlElement, false);
	}

	/**
	 * When defFamily is set, defFontSize must hold an integer or Integer.parseInt throws. Bold
	 * comes either from a style attribute containing "bold" or from the bold flag. The font itself
	 * is obtained through printer.getFont.
	 */
	protected Font getDefaultFont(HtmlElement htmlElement, boolean bold) {
		String defFamily = htmlElement.getAttribute("defFamily");
		String defFontSize = htmlElement.getAttribute("defFontSize");
		if (StringUtil.isNullOrBlank(defFamily)){ //未定义默认字体
			return defaultFont;
		}
		int style = Font.PLAIN;
		String fontStyle = htmlElement.getAttribute("style");
		if (!StringUtil.isNullOrBlank(fontStyle) && (fontStyle.toLowerCase().indexOf("bold")) >= 0) { // 粗体
			style = Font.BOLD;
		}
		if (bold) { // 强制粗体
			style = Font.BOLD;
		}
		return createFont(defFamily, Integer.parseInt(defFontSize), style);
	}

	private Font createFont(String family, int size, int style) {
		return printer.getFont(family,size,style);
	}
	/**
	 * Finds the first layout cell whose content is a regularTable and sizes colWidths from it with
	 * the full printWidth, so printWidth must already be set. Later tables in the layout do not
	 * affect this call.
	 */
	protected void initColWidths(Graphics2D g, HtmlElement table) {                   //获取表中的内容表,列宽度的信息在htmlTable中
		HtmlElement[] rows = table.getElements();
		for (HtmlElement tr : rows) {
			HtmlElement[] cells = tr.getElements();
			for (HtmlElement td : cells) {
				HtmlElement content = getElementInCell(td);
				if (content != null && hasClass(content, "regularTable")) {       //报表内容表
					HtmlTable subtable = (HtmlTable) content;
					int subCols = getHtmlTableCols(subtable);
					initColWidths(g, subtable, subCols, printWidth);
					return;
				}
			}
		}
	}

	/**
	 * colSpan is the column count. Widths come from the table's colWidths attribute, which must be
	 * present because parsePrintColWidths splits it directly, and are measured with the table's
	 * own default font, which matters for em units.
	 */
	protected void initColWidths(Graphics2D g, HtmlElement innerTable, int colSpan, int printWidth) {          //获取定义的列宽度
		String colWidths = innerTable.getAttribute("colWidths");
		Font font = getDefaultFont(innerTable);
		this.colWidths = computeColWidths(g, font, printWidth, colSpan, colWidths);
	}


	/**
	 * True only when y equals the top of the current content block exactly.
	 */
	protected boolean isTopLine(int y) {
		return y == topLineY;
	}

	/**
	 * Without carried state, every column is marked free from startRow on by storing startRow-1.
	 * With state carried from the previous page, its pending cells and counters are copied, using
	 * the new arrays' lengths, so spanning cells continue across the break. rowHeights is cleared
	 * in both cases, because heights from an earlier page must not count.
	 */
	private void resetRowSpanState(HtmlElement[] pendingCells, int[] rowSpanCounts,int startRow) {      //跨行数据状态的重置
		if (carriedCells == null) {
			for (int i = 0; i < rowSpanCounts.length; i++) {
				rowSpanCounts[i] = startRow-1;//行跨 计数
			}
		}
		else {
			System.arraycopy(carriedCells, 0, pendingCells, 0, pendingCells.length);      //每页跨页数据的处理，新的页保留上一页的跨行数据
			System.arraycopy(carriedRowSpans, 0, rowSpanCounts, 0, rowSpanCounts.length);
		}
		rowHeights.clear();
	}

	protected void initRowSpanFacilities(int cols) {
		initRowSpanFacilities(cols,0);
	}

	/**
	 * Allocates fresh per-column arrays for cols columns, discarding any earlier span state of
	 * this page.
	 */
	protected void initRowSpanFacilities( int cols, int startingRow) {     //设置段落开始的行设置
		pendingCells = new HtmlElement[cols];
		rowSpanCounts = new int[cols];
		resetRowSpanState(pendingCells, rowSpanCounts,startingRow);
	}


	/**
	 * Returns the first child when it is an element rather than text, and null otherwise,
	 * including for an empty cell. Layout cells are classified by this child.
	 */
	protected  HtmlElement getElementInCell(HtmlElement td) {          //单元格中的内容HtmlElement
		HtmlElement[] content = td.getElements();
		if(content.length>0 && !(content[0] instanceof HtmlContent)){
			return content[0];
		}
		return null;
	}

	protected void reset() {
		gridHeaderPrinted=false;
		sectionHeaderPrinted=false;
	}

	/**
	 * 绘制
	 */
	@Override
	public int doPrint(Graphics2D g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Header flags are cleared on every call, so a page that is rendered more than once still
		// draws its headers.
		reset();
		try{
			return doPrintJob(g, pageFormat, pageIndex);
		}catch (BicenterException e){
			// A BicenterException, such as a row taller than the paper, stops the job. The next
			// page is queued with start -1 so it reports NO_SUCH_PAGE, while this page still
			// counts as existing.
			e.printStackTrace();
			finish(pageFormat,pageIndex);
			return PAGE_EXISTS;
		}

	}




	/**
	 * Prints the page from startPosition and returns PAGE_EXISTS or NO_SUCH_PAGE. It reserves the
	 * page-number strip, loads the data table for this page's section and data page, optionally
	 * prints a per-page footer, then calls printLayoutTable. An OutOfDataException from there
	 * either loads the next data page and continues lower on the same page, or ends the report
	 * with the closing footer and the final marker.
	 */
	protected int doPrintJob( Graphics2D g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Restores rowIndex, which printing advances, so a repeated call starts from the same row.
		rowIndex=startPosition; //打印行的起始行
		if (isEnd())
			return NO_SUCH_PAGE;//结束打印

		int y= margins.getTop();                     //  计算可用的打印纸面积
		boolean isFirstTable=true;       //是否是一页的第一个表格

		//打印页码
		int pageNoHeigth=0;
		// The strip is one line of text plus 1 cm high. It also becomes the bottom margin, so
		// needBreakPage stops data above it.
		if (printer.printSetting.isPrintPageNo()){ //当前页的高度
			Dimension2D dim = getStringDimension(g, "第一页",defaultFont);
			int height = (int) dim.getHeight();
			pageNoHeigth=height+PtUtil.toPts("1cm", g, defaultFont);
			margins.setBottom(height+PtUtil.toPts("1cm", g, defaultFont));      //节约一行的高度
		}

		// All y positions start at the top margin and are compared against printHeight minus both
		// margins.
		printWidth = (int) pageFormat.getImageableWidth();
		printHeight = (int) pageFormat.getImageableHeight();
		if (printer.printSetting.isPrintPageNo()){
			// The page number is drawn in the bottom pageNoHeigth band of the imageable height and
			// shown as pageIndex+1, so the first page reads 第1页.
			Rectangle area= new Rectangle(margins.getLeft(), printHeight-pageNoHeigth,printWidth,pageNoHeigth); //页码
			printString(g, String.format("第%d页", pageIndex+1), area, defaultFont, new Alignment(Alignment.alignment.center, Alignment.valignment.top),padding,false);
		}

		// Local copies: the data page advances here when one data page runs out mid-page, while
		// the fields keep the values this page started with.
		int curDataSection=this.curDataSection;
		int curDataPage=this.curDataPage;
		HtmlTable table = printer.loadData(this.curDataSection,this.curDataPage);   //第一个表格
		if (table != null){
			// From here on, this page's fonts follow the table's defFamily and defFontSize when
			// they are set.
			defaultFont = getDefaultFont(table);

			// With footers on every page, the footer is first measured by a dry run from y 0. It
			// is then printed just above the page-number strip, and the bottom margin is set to
			// cover both. A footer of zero height, or one as tall as the page, is skipped.
			if (printer.printSetting.isPrintGridFooterPerPage()){               //每页打印页脚
				   int footerHeigth = measureFooterHeight(g,pageFormat,pageIndex,table);
				   if (footerHeigth>0 && footerHeigth<printHeight){      //打印页脚部分
					   margins.setBottom(pageNoHeigth+footerHeigth);       //报表底部为页码部分
					   printFooter(g, pageFormat, pageIndex,table,((int)pageFormat.getImageableHeight()-margins.getBottom()));
				   }
			}
			//分页处理
			while (table != null) {              //不止一页
				if (isEnd()) {
					return NO_SUCH_PAGE;
				}
				try{
					// printLayoutTable returns 0, the value of Printable.PAGE_EXISTS, after
					// queueing any successor page.
					return printLayoutTable(g, pageFormat, pageIndex,table, y, curDataSection,curDataPage, isFirstTable);
				}catch (OutOfDataException e) {
					HtmlTable preTable = table;
					// Loads the following data page of the same section; null means the section
					// has no more data pages.
					table = printer.loadData(curDataSection,curDataPage+1);     //构造新的页
					if (table != null){
						// The new data continues on this page below the last printed content.
						// pageContinued tells printLayoutTable to rebase the span counters,
						// rowIndex skips the new data's column-header rows, and y resumes at the
						// position carried by the exception.
						pageContinued=true;      // 同一份数据，不同打印页
						HtmlElement regularTable = findReportGrid(table);
						if (regularTable!=null){
							rowIndex = skipColHeader(regularTable.getElements());   //跳过列头
						}
						y = e.position;
						curDataPage++;
						// Title cells print only for the first table on a page, so they are not
						// repeated for the next data page.
						isFirstTable=false;
					}
					else {  //尾页及页脚部分的打印
						// When footers are not printed on every page, the footer is printed once
						// here after the last row. If it ends past the printable area, the page is
						// closed at once without the end marker.
						if (!printer.printSetting.printGridFooterPerPage) { // 以"末页"单独打印
							try{
								y=printFooter(g, pageFormat, pageIndex,preTable,e.position);//打印页脚
								System.out.println("==y-POS:  "+y+"page :"+(printHeight-margins.getTop()-margins.getBottom()));
								if (needBreakPage(y)){
									System.out.println("==new page: "+pageIndex);
									finish(pageFormat, pageIndex);
									return PAGE_EXISTS;
								}
							}catch (Exception  e1){
								e1.printStackTrace();
							}
						}
						// finish queues a successor that starts at -1, so the next print call ends
						// the job.
						finish(pageFormat, pageIndex);
						Rectangle area = new Rectangle(margins.getLeft(), printHeight - pageNoHeigth, printWidth, pageNoHeigth); //页码
						// Marks the last page with 末页 at the bottom right of the page-number
						// strip.
						printString(g, String.format(" 末页", pageIndex + 1), area, defaultFont, new Alignment(Alignment.alignment.right, Alignment.valignment.top), padding, false);
						return PAGE_EXISTS;
					}
				}
			}
			if (isEnd()) {
				return NO_SUCH_PAGE;        //  无需打印
			}
			return PAGE_EXISTS;
		}
		// No data for this section and data page means there is nothing to print.
		return NO_SUCH_PAGE;
	}

	//打印页脚
	protected  int printFooter(Graphics2D g, PageFormat pageFormat, int pageIndex,HtmlTable table,int y) throws PrinterException {
		return printFooter(g,pageFormat,pageIndex,table,y,false);
	}

	/**
	 * Walks the layout table and prints each gridFooter and sectionFooter block starting at y,
	 * then returns the y below them; with measure true the text is only measured, so the result
	 * minus the starting y is the footer height. A gridFooter prints once per report, tracked by a
	 * printer property keyed by its id, unless footers repeat on every page.
	 */
	protected int printFooter(Graphics2D g, PageFormat pageFormat, int pageIndex,HtmlTable table,int y,boolean measure) throws PrinterException {    //打印页脚 or measure 页脚的大小
		// 按照表格的排版进行打印（表格的排版已考虑到合并）
		HtmlElement[] rows=table.getElements();
		for (HtmlElement tr:rows){
			HtmlElement [] cells = tr.getElements();
			for (HtmlElement td:cells){
				HtmlElement content = getElementInCell(td);
				if(content==null)
					continue;
				if (hasClass(content,"gridFooter")){            //报表脚
					HtmlTable footerTable=(HtmlTable)content;
					String footerId = footerTable.getAttribute("id");
					if (!printer.getProperty(footerId, false) || printer.getPrintSetting().isPrintGridFooterPerPage()){    //未打印过
						Font font = getDefaultFont(content);
						y=printGridHeaderFooter(g,pageFormat,pageIndex,y,footerTable,font, Alignment.valignment.top,measure);  			 //打印报表脚
						printer.setProperty(footerId,true);
					}
				}
				else if (hasClass(content,"sectionFooter")){         //表格的段落页脚
					HtmlTable footerTable=(HtmlTable)content;
					Font font =getDefaultFont(content);
					y=printSectionHeaderFooter(g,pageFormat,pageIndex,y,footerTable,font,Alignment.valignment.top,measure);
				}
			}
 		 }
		return y;
	}

	//获取页脚的大小
	protected int measureFooterHeight(Graphics2D g, PageFormat pageFormat, int pageIndex,HtmlTable table) throws PrinterException{
		// A dry run of printFooter from y 0, so the returned y is the footer's total height.
		return printFooter(g,pageFormat,pageIndex,table,0,true);           //measure,不会输出
	}

	/**
	 * Walks the layout table and prints each cell according to its content class: title and
	 * subtitle text, section and grid headers at most once per page, regularTable data grids,
	 * footers, pageContainer groups and partPrint samples. titleArea is skipped, and unknown
	 * content prints like a section header. It ends the page by queueing a successor through
	 * newPage and returning 0, or signals that the loaded data is used up by throwing
	 * OutOfDataException with the current y.
	 */
	protected int printLayoutTable( Graphics2D g, PageFormat pageFormat, int pageIndex,HtmlTable table, int y,int startSection,int startPage,boolean isFirstTable) throws PrinterException, OutOfDataException {
		//根据表格的布局进行绘制 LayoutTable（docTable) 的元素
		Dimension2D d = getStringDimension(g, "缺省", defaultFont);
		// Height of one line of default text, used for the gap after a title and the half line
		// after a subtitle.
		int lineHeight = (int) d.getHeight();

		HtmlElement[] rows = table.getElements();
		// Counts layout rows, so hasMoreSection can look for another data table below the current
		// row.
		int sectionNo=0;      //段落索引

		// curSection records the data section the loop last printed; -1 means none has been
		// printed on this page yet.
		int curDataSection=this.curDataSection;
		int curSection = -1;

		// A title is followed by a two-line gap, which is added when the next content cell is
		// reached.
		int titleBlank=lineHeight*2;
		boolean blankAfterTitle=false;

		// Content starts at the top margin until a subtitle or a header moves it down.
		topLineY=margins.getTop();                               //当前段落的起始高度
		initColWidths(g, table);                                                    // 仅初始化每页中表格的列宽度

		for (HtmlElement tr:rows) {                                               //进行转化
			HtmlElement [] cells = tr.getElements();
			for (HtmlElement  td:cells){
				HtmlElement content = getElementInCell(td);
				if (content==null){
					 // Text-only cells. A title prints only for the first table on the page and
					 // only when titles print on every page; it uses the bold default font.
					 if (hasClass(td,"title") && isFirstTable){         //表格的title
						 if (printTitlePerPage) {
							 String title = getText(td);
							 Font font = getDefaultFont(td, true);
							 y = printTitle(g, pageFormat, pageIndex,y, title, font);
							  blankAfterTitle=true;
						 }
					 }
					 else if (hasClass(td,"subtitle")){
						 if (printTitlePerPage){
							 String title = getText(td);
							 Font font = getDefaultFont(td);
							 y = printTitle(g, pageFormat, pageIndex,y, title, font);
							 // A subtitle adds half a line and moves topLineY below itself, so the
							 // grid's column headers still print after it.
							 y=y+lineHeight/2;         //半行
							 topLineY=y;
						 }
					 }
					 continue;
				}
				// The pending title gap is applied before the first content block that follows the
				// title.
				if (blankAfterTitle){  //标题
					y=y+titleBlank;
					blankAfterTitle=false;
					topLineY=y;
				}

				if (hasClass(content,"titleArea")){         //表格的title

					continue;

				}

				else if (hasClass(content,"sectionHeader")){         //表格的段落抬头
					// The section header prints once per page rendering. On continuation pages it
					// prints only when the printer setting asks for it; the first page has no
					// setting array, which counts as true.
					if (sectionTitlePerPage==null || sectionTitlePerPage.length<=curDataSection
							|| sectionTitlePerPage[curDataSection]) {                   //  当前数据段落
						if (!sectionHeaderPrinted){
							HtmlTable sectionTable=(HtmlTable)content;
							String sectionId = sectionTable.getAttribute("id");
							Font font = getDefaultFont(sectionTable);
							y=printSectionHeader(g,pageFormat,pageIndex,y,sectionTable,font,Alignment.valignment.top);
							topLineY=y;
							sectionHeaderPrinted=true;
						}
					}
				}
				else if (hasClass(content,"gridHeader")){         //报表段落抬头
					// The grid header follows the same rule as the section header and is drawn
					// bottom-aligned.
					if (gridHeaderPerPage==null || gridHeaderPerPage.length<=curDataSection
							|| gridHeaderPerPage[curDataSection]) {                   //  当前数据段落
						if (!gridHeaderPrinted){
							HtmlTable sectionTable=(HtmlTable)content;
							String sectionId = sectionTable.getAttribute("id");
							Font font = getDefaultFont(content);
							y=printGridHeader(g,pageFormat,pageIndex,y,sectionTable,font, Alignment.valignment.bottom);  // 打印报表表头
							topLineY=y;
							gridHeaderPrinted=true;
						}
					}
				}

				else if (hasClass(content,"regularTable")){         //表格的内容区
					// The section attribute must be an integer; tables of sections already printed
					// on earlier passes are skipped.
					int sectionIndex = Integer.parseInt(content.getAttribute("section"));
					if (sectionIndex >= curDataSection){
						HtmlTable innerTable=(HtmlTable)content;   //强制转化为HtmlTable

						// Entering a second data section on the same page: the new table starts
						// from row 0, and the data page index passed to a successor restarts at 0.
						if (curDataSection!=curSection){
							if (curSection>=0){         //含有跨数据段
								continuedTable=innerTable;
								rowIndex=0;
								startPage=0;                //新的数据段
							}
							curSection=curDataSection;
						}

						// Column widths are recomputed for this table, replacing those taken from
						// the layout's first grid.
						HtmlElement[] subrows = innerTable.getElements();
						int subCols = getHtmlTableCols(innerTable);
						initColWidths(g, innerTable, subCols, printWidth);
						Font subfont = getDefaultFont(innerTable);
						Dimension2D rd = getStringDimension(g, "缺省", subfont);
						int defaultRH=(int) (rd.getHeight()+padding.getTop()+padding.getBottom());   //行高等于期望的高度
						int rowForNewPart=0;                            // 新数据段预留的行数
						// Printing resumes at rowIndex; at 0, the header rows are skipped because
						// printColHeader draws them separately when the grid starts at the top of
						// the content area and column headers repeat on every page.
						int startingRow = rowForNewPart+ rowIndex;             //数据段落总是顶部开始
						if (startingRow==0)
							startingRow = skipColHeader(subrows);    //避免重复打印表头

						// 打印列抬头
						if (isTopLine(y) && printColHeaderPerPage && startPosition != Integer.MAX_VALUE) {
							// 如果是一页的开始，则打印该页的列抬头
							y=printColHeader(g, subfont, pageFormat, pageIndex, subrows, y);
						}
						// After a switch of data page mid-page, the counters still hold row
						// numbers from the previous data page; they are shifted so the smallest
						// becomes startingRow-1. Example: [9, 11, 9] with startingRow 2 becomes
						// [1, 3, 1], so the second column stays covered two rows longer than the
						// others.
						if (pageContinued){   //
							int maxSpan=Integer.MAX_VALUE;      //最小的跨行数
							for (int i = 0; i < rowSpanCounts.length; i++) {
								if (maxSpan>rowSpanCounts[i])
									maxSpan = rowSpanCounts[i];
							}
							for (int i = 0; i < rowSpanCounts.length; i++) {
								rowSpanCounts[i] = rowSpanCounts[i] - maxSpan - 1 + startingRow; // 距离本页起始行的高度
							}
							pageContinued = false;
						}
						else {
							// Otherwise the counters start free at startingRow, or take the state
							// carried over from the previous page.
							initRowSpanFacilities(subCols,startingRow);
						}

						try{
							// printDataGrid throws OutOfPageException when the next row does not
							// fit or a row asks for a page break.
							y=printDataGrid(g, subfont, pageFormat, pageIndex, rowSpanCounts, pendingCells, subrows,startingRow, y,printHeight);
							// 所有数据已打印完成
							if ( hasMoreSection(rows, sectionNo+1)) {
								curDataSection++;
							}
							else
								throw new OutOfDataException(y);
						}catch (OutOfPageException e) {    //构造新的PrintablePage
							// The successor page starts at the row that did not fit, in the same
							// section and data page, and inherits the span state through
							// prepareNextPage.
							newPage(pageFormat, pageIndex,innerTable, e.position,curDataSection, startPage);
							return 0;  //直接结束原有的页面
						}
					}
				}
				else if (hasClass(content, "gridFooter")){      //报表底部
					//添加打印标识
					HtmlTable footerTable=(HtmlTable)content;
					String footerId = footerTable.getAttribute("id");
					// Footers found here follow the same once-per-report rule as in printFooter.
					if (!printer.getProperty(footerId, false) || printer.getPrintSetting().isPrintGridFooterPerPage()){    //未打印过
						Font font = getDefaultFont(content);
						y=printGridHeader(g,pageFormat,pageIndex,y,footerTable,font, Alignment.valignment.top);
						printer.setProperty(footerId,true);
					}
				}
				else if  (hasClass(content,"sectionFooter")){         //表格的段落页脚
					HtmlTable footerTable=(HtmlTable)content;
					Font font =getDefaultFont(content);
					y=printSectionHeader(g,pageFormat,pageIndex,y,footerTable,font,Alignment.valignment.top);
				}
				else if (hasClass(content, "pageContainer")){                 //页面容器，可以含有多个表格，
					try{
						// A page container fills the page with whole tables, and its end is then
						// reported like the end of the data. A table that does not fit moves to a
						// successor page, which starts with that table.
						y=printPageContainer(g, pageFormat,pageIndex, (HtmlTable)content, y, lineHeight);
						//没有跨页现象
						throw  new OutOfDataException(y);
					}catch (OutOfPageException e){
						newPage(pageFormat, pageIndex++,null, e.position, this.curDataSection,startPage);          //页面容器不会跨页
						return 0;
					}
				}
				else if (hasClass(content, "partPrint")){  //样本式的多页打印
					// For partPrint, startPosition selects which child element of the content
					// prints on this page. Each of that element's children is drawn in the
					// rectangle parsed from its print attribute, and the next page gets
					// startPosition+1. Past the last child, the data counts as used up.
					int position=this.startPosition; //起始位置
					if (position<content.getElements().length){
						HtmlElement element = content.getElements()[position];
						for (HtmlElement fv:element.getElements()){
							String print = fv.getAttribute("print"); //数字化的print属性
							Rectangle rect = PtUtil.parseRectangle(print,g,getDefaultFont(content));
							printString(g, getText(fv), rect, getDefaultFont(content), defaultAlignment, null, false);
						}
						newPage(pageFormat, pageIndex++,null, position+1, this.curDataSection,this.curDataPage);
					}
					else  //发生溢出
						throw new OutOfDataException(0);
					return  0;     //直接结束原有的页面
				}
				else {        //other section
					// Any other content is cast to HtmlTable and printed like a section header, so
					// the cast fails for content that is not a table.
					HtmlTable sectionTable=(HtmlTable)content;
					Font font = getDefaultFont(content);
					y=printSectionHeader(g,pageFormat,pageIndex,y,sectionTable,font,Alignment.valignment.top);
				}
			}
			sectionNo++;
		}
		// Reached when the layout ends without a data grid finishing; 0 is the value of
		// PAGE_EXISTS.
		return 0;
	}



	//打印列头
	protected int printColHeader(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, HtmlElement[] rows, int y) throws PrinterException{
		//计算该数据段的类型
		HtmlElement row=null;  //最后一行
		// Uses its own span counters, starting at -1, and its own pending cells, so header rows
		// leave the data grid's span state untouched.
		int [] rowSpans = new int[colWidths.length];
		HtmlElement[] pendCells = new HtmlElement[colWidths.length];
		for(int i=0;i<rowSpans.length;i++)
			rowSpans[i]=-1;
		int rowNo = 0;
		row=null;
		for(HtmlElement r:rows){
			// Stops at the first row that is not a column header.
			if (!isColHeader(r))
				break;
			int rowHeight = calRowHeight(g, font, pageFormat, pageIndex, r, rowNo, rowSpans, colWidths);
			printGridRow(g, font, pageFormat, pageIndex, rowSpans, pendCells, r, rowNo, margins.getLeft(), y, rowHeight);
			y+=rowHeight;
			rowNo++;
			row=r;

		}
		// Draws the header cells that span down to the last header row.
		if (row != null)
			drawCompletedRowSpans(g, font, pageFormat, pageIndex,pendCells,rowSpans, row, rowNo, margins.getLeft(), y);

		// printCells added one height for each header row; removing them leaves only data rows in
		// rowHeights, which the data grid's spanning cells sum.
		for (int i=0;i<rowNo;i++)    //不记录
			rowHeights.remove(rowHeights.size()-1);
		return y;
	}

	//判断是否有下一行表格  LayoutTable对应的 rows， start代表从哪一行开始进行判断
	protected boolean hasMoreSection(HtmlElement[] rows, int start){
		// Searches the layout rows from start on for a cell that holds a regularTable.
		int rowNo=start;
		for (;rowNo<rows.length;rowNo++){
			HtmlElement[] cells = rows[rowNo].getElements();
			for (HtmlElement td:cells){
				HtmlElement content = getElementInCell(td);
				if (content!=null && hasClass(content,"regularTable"))
					return true;
			}
		}
		return false;
	}

	private int getCurPageNo(HtmlElement pageContainer){
		// Reads the 0-based curPageIdx attribute and returns it as a 1-based page number.
		return Integer.parseInt(pageContainer.getAttribute("curPageIdx"))+1;     //index从0开始，页码从 1开始
	}

	private int getMaxSectionIdx(HtmlElement pageContainer){
		return Integer.parseInt(pageContainer.getAttribute("maxSectionIdx"));
	}

	//打印容器表格，容器的各个表格可在一页进行打印
	private int printPageContainer(Graphics2D g,PageFormat pageFormat,int pageIndex, HtmlTable pageContainner, int y,int lineHeigth) throws PrinterException,OutOfPageException{
		Font font = getDefaultFont(pageContainner);       //字体
		Dimension2D dim = getStringDimension(g, "缺省", font);
		int rHeight = (int) dim.getHeight();            // 行高
		// Resumes at rowIndex, the first container row not yet printed.
		int startingRow=rowIndex;      //起始行号，开始打印行的
		HtmlElement[] rows = pageContainner.getElements();   //样本表格行
		for (int i=startingRow;i<rows.length;i++){
			HtmlElement row = rows[i];
			// Each container row must hold one table as the first child of its first cell.
			HtmlTable innerTable = getRetualarTableFromHtmlRow(row);
			int subCols = getHtmlTableCols(innerTable);
			initRowSpanFacilities(subCols);   //行跨设置
			initColWidths(g, innerTable, subCols, printWidth);
			int tableHeight = calTableHeight(g, font, pageFormat, pageIndex, innerTable, rowSpanCounts, colWidths);
			// A table taller than the printable area can never fit, so printing stops with a
			// BicenterException, which doPrint turns into the end of the job.
			if (tableHeight>printHeight-margins.getTop()-margins.getBottom()){
				throw new BicenterException("打印纸太小，无法容纳最小打印单元！");     //最下的excpetion，可终止后续数据的打印
			}
			// Tables are never split: if this one does not fit below y, the successor page starts
			// with it.
			if (needBreakPage(y+tableHeight)){
				throw new  OutOfPageException(i);        //该表格无法打印
			}
			// One blank line follows each table.
			y=printRegularTable(g, font, innerTable, pageFormat, pageIndex, y)+rHeight;
		}
		rowIndex++;   //行加一
		return  y;
	}

	//HtmlRow 抽出其中的HtmlTable
	protected HtmlTable getRetualarTableFromHtmlRow(HtmlElement row){        //row 的第一个td中 1x1 的table
		// Assumes that the row's first cell has a table as its first child; otherwise the array
		// access or the cast throws.
		return (HtmlTable)row.getElements()[0].getElements()[0];
	}

	/**
	 * Sums the colspans of the first row; an empty table has 0 columns.
	 */
	protected int getHtmlTableCols(HtmlTable subtable){       //获取subtable的列数
		HtmlElement[] rows = subtable.getElements();
		int subCols=0;
		if (rows.length>0) {
			for(HtmlElement td: rows[0].getElements())    //不考虑隐藏列所占的高,以首行为准
				subCols+=getColSpan(td);
		}
		return subCols;
	}


	// 打印不同的表格（虽然打的时候为统一的表格，但是打印时需要进行注意）
	private int printRegularTable(Graphics2D g, Font font, HtmlTable subtable, PageFormat pageFormat, int pageIndex, int y) throws PrinterException {
		HtmlElement[] rows = subtable.getElements();
		int subCols = getHtmlTableCols(subtable);
		// Each container table gets fresh span state and widths, because each has its own columns.
		initRowSpanFacilities( subCols);
		initColWidths(g, subtable, subCols, printWidth);
		Font rf = getDefaultFont(subtable);
		Dimension2D rd = getStringDimension(g, "缺省", rf);
		int defaultRH=(int) (rd.getHeight()+padding.getTop()+padding.getBottom());
		//列头打印
		if (pageIndex>0 && printColHeaderPerPage) {     //列头
			int rowNo=0;
			for (HtmlElement row:rows){
				if (isColHeader(row)){
					int rowHeight = calRowHeight(g, font, pageFormat, pageIndex, row, rowNo, rowSpanCounts, colWidths);
					printDataGridRow(g, font, pageFormat, pageIndex, rowSpanCounts, pendingCells, row, rowNo, margins.getLeft(), y, rowHeight);
					y+=rowHeight;
					rowNo++;
			 	}
			  else
				break;
			}
	  	}

		//数据段的行及高

		int startingRow=0;   //从头打印
		int rowsForData=0;
        int rowBase=rowsForData+startingRow;  //行号的基线

		// Rows are printed without page-break checks; printPageContainer has already checked that
		// the whole table fits.
		return printRowsWithAdjust(g, font, pageFormat, pageIndex,rowSpanCounts, pendingCells, rows, curDataPage, rowBase, y,printHeight);

	}

	//获取列头的行数
	protected int skipColHeader(HtmlElement[] rows){
		// Counts the leading column-header rows, stores the count in colHeaderCount and returns it
		// as the index of the first data row.
		int rowNo = 0;
		for (HtmlElement tr : rows) {
			if (!isColHeader(tr))
				break;
			rowNo++;
		}
		colHeaderCount = rowNo;
		return rowNo;
	}



	//计算对齐方式
	private Alignment.alignment readTextAlign(HtmlElement element){
		// Reads text-align from the style attribute, where the declaration must end with a
		// semicolon to be found. Any value other than left or right, and a missing style, gives
		// center.
		String style = element.getAttribute("style");
		if (!StringUtil.isNullOrBlank(style)) {
			String align = StringUtil.grep(style.toLowerCase(),"text-align\\s*:[^;]+;");
			if (align!=null){
				if (align.indexOf("left") > 0)
					return Alignment.alignment.left;
				else if (align.indexOf("right") > 0)
					return Alignment.alignment.right;
				else
					return Alignment.alignment.center;
			}
		}
		return Alignment.alignment.center;
	}

	/**
	 * 获取表格的宽度
	 * */
	private int totalColWidth(){
		// Falls back to printWidth before any column widths exist.
		int tcw=0;
		if (colWidths==null)
			return printWidth;
		for (int i: colWidths)
			tcw+=i;
		return tcw;
	}

	// 打印表格标题行
	private int printGridHeader(Graphics2D g, PageFormat pageFormat, int pageIndex, int y, HtmlTable sectionTable,Font font, Alignment.valignment valign) throws PrinterException{
		return printGridHeaderFooter(g,pageFormat,pageIndex,y,sectionTable,font,valign,false);
	}

	/**
	 * Lays each row of the table across the grid's total width in equal slots, one per cell of the
	 * first row. The first cell is left-aligned, the last right-aligned and the rest centered, and
	 * the lines of each cell are stacked downward. Example: a total width of 540 and three cells
	 * give slots of 180 at offsets 0, 180 and 360. With measure true nothing is drawn, but heights
	 * are returned the same way.
	 */
	protected int printGridHeaderFooter(Graphics2D g, PageFormat pageFormat, int pageIndex, int y, HtmlTable sectionTable,Font font, Alignment.valignment valign, boolean measure) throws PrinterException{
		int tcw=totalColWidth();    //总的列宽度
		HtmlElement[] rows = sectionTable.getElements();    //行
		// An empty table leaves y unchanged.
		if (rows.length<=0)   // maybe error
			return y;
		int cols=rows[0].getElements().length;
		int x = margins.getLeft();
		Dimension2D d = getStringDimension(g, "缺省", font);
		int rowHeight = (int) d.getHeight();    //行高
		Rectangle area = new Rectangle(x,y,tcw/cols,rowHeight); //打印区域
		EdgeSetting padding = new EdgeSetting<Integer>(0,0,0,3);      // 报表头不留paddding
		int rowHeigthMax=0;
		for (HtmlElement tr:sectionTable.getElements()){
			int colsNo=0;
			for (HtmlElement td : tr.getElements()){
				area.x = margins.getLeft()+colsNo*tcw/cols;                                      //单元格x坐标
				String text= getText(td);
				String[] lines= StringUtil.getLines(text);
				Alignment align = new Alignment(Alignment.alignment.center,valign);     //居中对齐
				if (colsNo==0)
					align.setAlignmentH(Alignment.alignment.left);
				else if (colsNo==tr.getElements().length-1)
					align.setAlignmentH(Alignment.alignment.right);
				int cellHeight=0;
				Rectangle rect = new Rectangle(area);
				for (String line:lines){
					if (line.trim()!=""){
						int tempHeight = (int) PrintablePage.printString(g, line, rect, font, align, padding,measure).getHeight();
						rect.y+=tempHeight;
						cellHeight+=tempHeight;
					}
				}
				if (cellHeight>rowHeigthMax)
					rowHeigthMax=cellHeight;
				colsNo++;
			}
			y+=rowHeigthMax;
		}
		return y;
	}

		// 打印分段标题行
	private int printSectionHeader(Graphics2D g, PageFormat pageFormat, int pageIndex,int y, HtmlTable sectionTable,Font font,Alignment.valignment valign) throws PrinterException{
		return printSectionHeaderFooter(g,pageFormat,pageIndex,y,sectionTable,font,valign,false);
	}

	/**
	 * Uses the same slots as printGridHeaderFooter, but takes each cell's horizontal alignment
	 * from its text-align style and wraps text to the slot width through printStringFitWidth.
	 */
	protected int printSectionHeaderFooter(Graphics2D g, PageFormat pageFormat, int pageIndex,int y, HtmlTable sectionTable,Font font,Alignment.valignment valign, boolean measure) throws PrinterException{
		int tcw=totalColWidth();    //总的列宽度
		HtmlElement[] rows = sectionTable.getElements();    //行
		if (rows.length<=0)   // maybe error
			return y;
		int cols=rows[0].getElements().length;
		int x = margins.getLeft();
		Dimension2D d = getStringDimension(g, "缺省", font);
		int rowHeight = (int) d.getHeight();    //行高
		Rectangle area = new Rectangle(x,y,tcw/cols,rowHeight); //打印区域
		EdgeSetting padding = new EdgeSetting<Integer>(0,0,0,3);     //段落头部不留空间
		int rowHeigthMax=0;
		for (HtmlElement tr:sectionTable.getElements()){
			int colsNo=0;
			for (HtmlElement td : tr.getElements()){
				area.x = margins.getLeft()+colsNo*tcw/cols;                                      //单元格x坐标
				String text= getText(td);
				String[] lines= StringUtil.getLines(text);
				Alignment.alignment alignH = readTextAlign(td);
				Alignment align = new Alignment(alignH,valign);

				int cellHeight=0;
				Rectangle rect = new Rectangle(area);
				for (String line:lines){
					if (line.trim()!=""){
						int tempHeight = PrintablePage.printStringFitWidth(g, line, rect, font, align, padding,measure);
						rect.y+=tempHeight;
						cellHeight+=tempHeight;
					}
				}
				if (cellHeight>rowHeigthMax)
					rowHeigthMax=cellHeight;
				colsNo++;
			}
			y+=rowHeigthMax;
		}
		return y;
	}


	/**
	 * Strips HTML tags, then prints the title centered across printWidth with wrapping, and
	 * returns the y below the printed text.
	 */
	private int printTitle(Graphics2D g, PageFormat pageFormat, int pageIndex, int y, String title,Font font) throws PrinterException{

		title = title.replaceAll("<.+?>",""); //去掉后面的html元素
		Rectangle area = new Rectangle(margins.getLeft(), y,printWidth,0);//  高度可变
		int tempHeight = PrintablePage.printStringFitWidth(g, title, area, font, new Alignment(Alignment.alignment.center,Alignment.valignment.top), null);
		y+=tempHeight;
		return y;
	}

	/**
	 * y is measured from the top of the imageable area, so the usable height is printHeight minus
	 * both margins, where the bottom margin includes the reserved page-number and footer space.
	 * Example: printHeight 800 and a bottom margin of 60 leave 740, so a row ending at 741 breaks.
	 */
	protected boolean needBreakPage(int y){
		return y > (printHeight - margins.getTop()-margins.getBottom());   //正常打印区域 ,考虑到页脚
	}

//分页，出现OutOfPageException 时直接终止
    //根据startRow 注意 rowSpanCounts，pendingCells的正确性
	protected int printDataGrid(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, int[] rowSpanCounts, HtmlElement[] pendingCells, HtmlElement[] rows, int startRow,  int y, int paperHeight) throws PrinterException, OutOfPageException {
		// rowNo and i advance together; rowNo is the absolute row index that the span counters
		// compare against.
		int rowNo = startRow;
		Font rfont =font;
		int i;
		for (i=startRow;i<rows.length;i++) {
			 HtmlElement rRow = rows[i];                                              //抽出其中的第一行
			 int rowHeight = calRowHeight(g, rfont, pageFormat, pageIndex, rRow, rowNo, rowSpanCounts, colWidths);      //行高
			 // A single row taller than the paper can never be placed, so printing stops.
			 if (rowHeight>paperHeight){
				 throw new BicenterException("打印纸太小，无法容纳最小打印单元！");     //最下的excpetion，可终止后续数据的打印
			 }
			 // Before the break, spanning cells begun on this page are drawn over the rows printed
			 // so far, and the successor resumes at the row that did not fit.
			 if (needBreakPage(y+rowHeight)) {   //进行分页处理
			    forceDrawRowSpanCells(g, rfont, pageFormat, pageIndex,  rowNo-1,margins.getLeft(),y);
				throw new OutOfPageException(rowNo);  //从当前行重新打印
			}
			printDataGridRow(g, rfont, pageFormat, pageIndex,rowSpanCounts, pendingCells, rRow, rowNo, margins.getLeft(), y, rowHeight);
			// rowIndex moves in step, so it always names the next unprinted row.
			rowIndex++;
			y+=rowHeight;
			rowNo++;

			// A cell with break="page" forces the following row onto a new page.
			if (needForcePagging(rRow)) {
				throw new OutOfPageException(rowNo);
			}
		}

		// 所有数据已打印完成
		drawCompletedRowSpans(g, rfont, pageFormat,pageIndex,pendingCells, rowSpanCounts, null, i, margins.getLeft(), y);
		// By this point every ended span has been drawn, since drawCompletedRowSpans received
		// rows.length as the current row; y lies below the last printed row.
		return y;
	}

	/**
	 * True when any cell of the row has a break attribute equal to page, ignoring case.
	 */
	protected boolean needForcePagging(HtmlElement tr) {
		HtmlElement[] cells = tr.getElements();
		for (HtmlElement td : cells) {
			 String breakPag= td.getAttribute("break");
			 if ("page".equalsIgnoreCase(breakPag)) {
				return true;
			}
		}
		return false;
	}

	//按行的定位属性调整位置后打印各行
	private int printRowsWithAdjust(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, int[] rowSpanCounts, HtmlElement[] pendingCells, HtmlElement[] rows,int curPage, int startRow,int y,  int paperHeight) throws PrinterException{
		Font rfont =font;
		int i;
		for (i=startRow;i<rows.length;i++) {
			HtmlElement rRow = rows[i];
			// A printypos on the row's first cell moves the row to that absolute y, replacing the
			// running position.
			Integer adjustYpos=getAdjustYPos(rRow);
			if (adjustYpos!=null)
				y=adjustYpos;
			// startRow doubles as the running row number checked against the span counters.
			int rowHeight = calRowHeight(g, rfont, pageFormat, pageIndex, rRow, startRow, rowSpanCounts, colWidths);      //行高
			printDataGridRow(g, rfont, pageFormat, pageIndex,rowSpanCounts, pendingCells, rRow, startRow, margins.getLeft(), y, rowHeight);
			y+=rowHeight;
			startRow++;
		}
		return y;
	}
	//获取行的定位属性 或者打印时的绝对位置值
	protected Integer getAdjustYPos(HtmlElement tr){
		// Returns null when the row has no cells or no printypos. Otherwise the value is converted
		// with convertLength against the printable height, so "50%" of a 700-unit area gives 350.
		// An unsupported unit prints a stack trace and yields null.
		if (tr.getElements().length<=0)
			return null;
		HtmlElement td=tr.getElements()[0];
		String printYpos = td.getAttribute("printypos");
		if (StringUtil.isNullOrBlank(printYpos))
			return null;
		Integer yPos=null;
		try {
			yPos = convertLength(printYpos, printHeight-margins.getTop()-margins.getBottom());
		} catch (Exception e) {
			e.printStackTrace();
		}  //转为像素
		return yPos;
	}

	protected void finish(PageFormat pageFormat, int pageIndex) {
		  // Queues a successor page with start -1, which isEnd reports as the end of printing.
		  newPage(pageFormat, pageIndex, null, -1, curDataSection, curDataPage);
	}


	// 读取水平对齐方式。参数为元素，以declear style.
	protected Alignment readAlignment(HtmlElement elem) {
		// Starts from the default Alignment, and cells with class row are left-aligned. The style
		// must contain text-align with no space after the colon and a trailing semicolon, such as
		// "text-align:right;"; center keeps the default horizontal setting.
		Alignment r = new Alignment();
		if (hasClass(elem, "row")) {
			r.setAlignmentH(Alignment.alignment.left);
		}
		String style = elem.getAttribute("style");
		if (style != null) {

			String align = StringUtil.grep(style.toLowerCase(), "text-align\\s*:(center|left|right)\\s*;");
			if (!StringUtil.isNullOrBlank(align)) {
				if (align.indexOf("left") >= 0) {
					r.setAlignmentH(Alignment.alignment.left);
				}
				else if (align.indexOf("right") >= 0) {
					r.setAlignmentH(Alignment.alignment.right);
				}
			}
		}
		return r;
	}

		// 读取表格内边距。默认为this.padding. style: padding-left:0.5em;
	protected EdgeSetting<Integer> readPadding(Graphics2D g, Font font, HtmlElement elem) {
		// Only padding-left given in em is honoured: "padding-left:1.5em;" sets the left padding
		// to 1.5 times the width of 国 in the font, and the other sides keep the page padding. A
		// value that does not parse falls back to the shared padding.
		String style = elem.getAttribute("style");
		if (style != null) {
			String[] s = StringUtil.greps(style.toLowerCase(), "padding-left\\s*:.*em\\s*;");
			if (s != null && s.length > 0) {
				try {
					EdgeSetting<Integer> r = new EdgeSetting<Integer>(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
					for (String n : s) {
						if (n.indexOf("left") >= 0) {
							r.setLeft(emToPixels(g, font, Double.parseDouble(n.replace("padding-left", "").replace("em", "").replace(":", "").replace(";", "").trim())));
						}
						else if (n.indexOf("right") >= 0) {
							// not implemented.
						}
					}
					return r;
				}
				catch (Exception e) { // ignore

				}
			}
		}
		return padding;
	}

	/**
	 * 根据各边是否绘制生成边线设置
	 */
	private EdgeSetting<LineStyle> buildBorderStyles(boolean left, boolean top, boolean right, boolean bottom) {
		// Sides passed as true get LineStyle.Default and the others NotDraw, in the order left,
		// top, right, bottom.
		LineStyle ls = LineStyle.Default;
		return new EdgeSetting<LineStyle>( //
				left ? ls : LineStyle.NotDraw, //
				top ? ls : LineStyle.NotDraw, //
				right ? ls : LineStyle.NotDraw, //
				bottom ? ls : LineStyle.NotDraw);
	}

	/**
	 * 读取单元格的边线。如果样式(style)为：border-left:0;则表示左边边线不画 同样，border-top, border-right: 0;
	 * border-bottom: 0; 也可以用缩略格式。即border:0; 各边的次序为：left; top; right; bottom
	 * 其他情况（包括未指定style）,均默认各边均画 返回值包含边线设置
	 */
	protected EdgeSetting<LineStyle> readBorders(HtmlElement elem) {
		// Example: "border-left:0;border-bottom:none;" turns off the left and bottom borders, and
		// "border:0;" turns off all four. Other values, a space after the colon, or a missing
		// trailing semicolon leave the side drawn.
		boolean left = true, top = true, right = true, bottom = true;
		String style = elem.getAttribute("style");
		if (style != null) {
			String[] s = StringUtil.greps(style.toLowerCase(), "border(-(left|top|bottom|right))?\\s*:(0|none)\\s*;");
			for (String n : s) {
				if (StringUtil.isNullOrBlank(n))
					continue;
				if (n.indexOf("0") >= 0 || n.indexOf("none") >= 0) {
					if (n.indexOf("left") >= 0) {
						left = false;
					}
					else if (n.indexOf("top") >= 0) {
						top = false;
					}
					else if (n.indexOf("right") >= 0) {
						right = false;
					}
					else if (n.indexOf("bottom") >= 0) {
						bottom = false;
					}
					else
						top = left = right = bottom = false; // none的情况
				}
			}
		}
		return buildBorderStyles(left, top, right, bottom);
	}

	private int printGridRow(Graphics2D g, Font font, PageFormat pf, int pageIndex, int[] rowSpanCounts, HtmlElement[] pendingCells, HtmlElement trRow, int rowNo, int x, int y, int rowHeight) throws PrinterException{
		return printCells(g, font, pf, pageIndex, rowSpanCounts, pendingCells, trRow, rowNo, x, y, rowHeight);
	}

	/**
	 * printGridRow and this method both delegate to printCells with the same arguments.
	 */
	protected int printDataGridRow(Graphics2D g, Font font, PageFormat pf, int pageIndex, int[] rowSpanCounts, HtmlElement[] pendingCells, HtmlElement trRow, int rowNo, int x, int y, int rowHeight) throws PrinterException {
		return printCells(g, font, pf, pageIndex, rowSpanCounts, pendingCells, trRow, rowNo, x, y, rowHeight);
	}

	  //将原来的数据打印，并将合并的数据放入到pendingCells rowSpanCounts 结构中
	//pendingCells：含有行合并的单元格
	//rowSpanCounts: 需要根据这个字段判定是否打印该列，及取值从哪里开始
	private int printCells(Graphics2D g, Font font, PageFormat pf, int pageIndex, int[] rowSpanCounts, HtmlElement[] pendingCells, HtmlElement trRow, int rowNo, int x, int y, int rowHeight) throws PrinterException {
		// Walks the columns left to right while taking the row's cells in order, because a row
		// lists only the cells that start in it.
		int cols = colWidths.length;
		int cellX = x; // cell x-position
		Font rfont =font;
		HtmlElement[] cells = trRow.getElements();
		// Spanning cells that ended on the previous row are drawn first, ending at this row's y.
		int cellCounter = 0;

			// 先画跨行的格子
		drawCompletedRowSpans(g, rfont, pf, pageIndex,pendingCells, rowSpanCounts, trRow, rowNo, x, y);

		for (int i = 0; i < cols; i++) {                      //每列的序号，元素可能少

			// A column still covered by a cell from an earlier row takes no cell from this row;
			// only its width is skipped.
			if (rowSpanCounts[i] >= rowNo) {
				cellX += colWidths[i];                    //跨行的合并单元格
				continue;
			}

			// A short row simply stops here, and its remaining columns stay empty.
			if (cellCounter>=cells.length)  //非完全的行，列数比较少
				break;
			HtmlElement td = cells[cellCounter];                // 依次打印格子的内容
		//判断是否为标题
			Font temp=font;
			String style =td.getAttribute("class");
			// A class containing title switches the cell to its bold default font.
			if (style != null &&  (style.indexOf("title") >= 0)) { // 标题使用粗体
				temp= getDefaultFont(td,true);
			}
			int cw = getCellWidth(td, i);
			cellCounter++;

			int rowSpan = getRowSpan(td);   //格子的跨行
			// A cell spanning rows is not drawn now: it is parked in pendingCells and drawn once
			// its last row has been printed and its full height is known.
			if (rowSpan > 1) {      //
				pendingCells[i] = td; // 记下此单元格。让其留待下一行再次进行打印。
			}
			else if (cw > 0) {            // 打印当前单元格
				// Columns of zero width are not drawn, but they still advance the counters below.
				Rectangle rect = new Rectangle(cellX, y, cw, rowHeight * rowSpan);
				HtmlTable subtable = containTable(td);
				if (subtable == null) {
					// Print text
					if(hasClass(td,"topLeft2bottomRightLine")){    //画斜线
						printSpecialStyleCell(g,temp,rect,td);
					}
					else{
						printStringFitWidth(g, getText(td), rect, temp, readAlignment(td), readPadding(g, temp, td));
					}
				}
				else             //含有嵌入式的表格
					printEmbedGrid(g, temp, rect, subtable);
				EdgeSetting<LineStyle> borders = readBorders(td);
				printRect(g, rect.x, rect.y, rect.width, rect.height, borders);
			}
			cellX += cw;

			// The counter moves to the last row this cell occupies, for every column it spans.
			// Example: at row 4, a counter of 3 plus rowspan 2 gives 5, so row 5 skips the column.
			rowSpanCounts[i] += rowSpan;

			// Column-Span is not supported by draw boarder.
			int colSpan = getColSpan(td);
			if (colSpan > 1) {
				for (int j = 1; j < colSpan; j++) {
					rowSpanCounts[i + j] += rowSpan;
				}
			}
			// Skips the extra columns this cell spans; getCellWidth has already included their
			// widths.
			i += getColSpan(td) - 1;
		}
		// Records this row's height for spanning cells that end on a later row.
		rowHeights.add(rowHeight);
		return rowHeight; //把高度输出出来
	}

	//画特殊的单元格  斜线表头
	protected  void printSpecialStyleCell(Graphics2D g, Font font, Rectangle rect, HtmlElement td) throws PrinterException {
		// Draws a diagonal from the top-left to the bottom-right corner. The first HtmlSpan's text
		// goes to the top right and the second's to the bottom left, one line at a time. Any other
		// cell throws a BicenterException.
		if (hasClass(td,"topLeft2bottomRightLine")){
			HtmlElement[] contents = td.getElements();
			String text1="",text2="";int pos=0;
			for (HtmlElement fv:contents){
				if (fv instanceof  HtmlSpan){
					if (pos==0)
						text1=getText(fv).trim();
					else if (pos==1)
						text2=getText(fv).trim();
			 		pos++;
				}
			}
			printLine(g, rect.x, rect.y, rect.x+rect.width,rect.y+rect.height);
			Alignment align = new Alignment();
			EdgeSetting<Integer> padding = new EdgeSetting<Integer>(0,0,3,0);
			align.setAlignmentH(Alignment.alignment.right);
			align.setAlignmentV(Alignment.valignment.top);
			if (text1.length()>0){
				String[] lines= StringUtil.getLines(text1);
				Rectangle rRect=new Rectangle(rect);
				for(String line:lines)   {
					int lineParh= (int) (getStringDimension(g, line, font).getHeight());
					printString(g, line, rRect, font,align, padding,false);
					rRect.y+=lineParh;
				}

			}
			align.setAlignmentH(Alignment.alignment.left);
			align.setAlignmentV(Alignment.valignment.bottom);
			padding.setBottom(3);
			padding.setRight(0);
			padding.setLeft(3);
			if (text2.length()>0){
				String[] lines= StringUtil.getLines(text2);
				Rectangle rRect=new Rectangle(rect);
				// Bottom-aligned lines are placed from the last one upward, so the final line sits
				// at the bottom.
				for(int i=lines.length-1;i>=0;i--)   {
					int lineParh= (int) (getStringDimension(g, lines[i], font).getHeight());
					printString(g, lines[i], rRect, font,align, padding,false);
					rRect.y-=lineParh;
				}
			}
		}
		else {
			throw  new BicenterException("不支持的特殊类型单元格！");
		}
	}

	private boolean isMoneyGrid(HtmlElement grid){
		return hasClass(grid, "moneygrid");
	}

	/**
	 * Case-insensitive substring match on the class attribute, so a class of "subtitle" also
	 * matches "title", and "gridFooter main" matches "gridfooter". A null element or a missing
	 * class attribute gives false.
	 */
	protected boolean hasClass(HtmlElement element, String clsName){
		if (element == null)
			return false;
		String clsAttr = element.getAttribute("class");
		if (clsAttr == null)
			return false;
		return clsAttr.toLowerCase().indexOf(clsName.toLowerCase()) >= 0;
	}

		// 打印嵌入的网格
	protected void printEmbedGrid(Graphics2D g, Font font, Rectangle area, HtmlElement grid) throws PrinterException {
		Rectangle r = new Rectangle(area);
		// The row and column counts come from the grid and its first row. The area is split
		// evenly, and the column remainder goes to the last column. Example: a width of 100 over 3
		// columns gives 33, 33 and 34.
		int rows = grid.getElements().length, cols = grid.getElements()[0].getElements().length;
		r.height = area.height / rows;
		r.width = area.width / cols;
		int dh = area.height % rows;
		int dw = area.width % cols;

		int row = 0, col;
		int minWidth = r.width;
		for (HtmlElement tr : grid.getElements()) {
			r.x = area.x;
			r.width = minWidth;
			int rowHeight = 0;
			col = 0;
			for (HtmlElement td : tr.getElements()) {
				if (col == cols - 1)
					r.width += dw;

				int h = !isMoneyGrid(grid) ? printStringFitWidth(g, getText(td), r, font, defaultAlignment, padding) : printStringFitWidth(g, getText(td), r, font, defaultAlignment, padding, false, false);
				// 金额有清晰的结尾标志，不必顶满所有行。否则在每个切割点都有一条横线出现。
				if (h < r.height) { // frame guaranteed to be drawn
									// completely.
					h = r.height;
				}
				// Each cell is framed at least at the slot height; taller text raises the row, and
				// the next row starts below the row's tallest cell.
				printRect(g, r.x, r.y, r.width, h);

				if (rowHeight < h)
					rowHeight = h;
				r.x += r.width;
				col++;

			}
			r.y += rowHeight;

			row++;
		}
	}


	/**
	 * Draws, before a page break, the part of every pending spanning cell printed on this page up
	 * to row rowNo. Counters and pending cells are left unchanged, so the next page can carry them
	 * over.
	 */
	protected  void forceDrawRowSpanCells(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, int rowNo, int x, int y) throws PrinterException{
		drawRowSpanCells2(g,font,pageFormat,pageIndex,pendingCells,rowSpanCounts,rowNo,x,y,false);
	}

	/**
	 * 强制绘制尚未结束的跨行单元格
	 */
	private void drawRowSpanCells2(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, HtmlElement[] pendingCells, int[] spans, int lastRowNo, int x, int y,boolean lastPage) throws PrinterException {
		int cellX = x;
		for (int i = 0; i < spans.length; i++) {		//到目前打印行为止，含有多少跨行需要进行处理
			// Column i starts at the sum of the widths of the columns before it.
			cellX=x;
			if (pendingCells[i] != null) {
				//判断是否需要重新调整 X坐标
				for (int j=0;j<i;j++){
					cellX+=colWidths[j];
				}

				HtmlElement td = pendingCells[i];
				int rowSpan = getRowSpan(td);    //跨行值
				int span = 0;
				// spans[i]-rowSpan is the row before the cell's first row, so the loop runs once
				// per row of the cell printed so far, taking heights from the end of rowHeights.
				// Example: rowspan 3 starting at row 5 has counter 7; a break before row 6 gives
				// lastRowNo 5, one iteration and the last row's height.
				int rowStartIndx=spans[i]-rowSpan;     //处理到当前的跨行表格
				for (int idx = rowStartIndx; idx < lastRowNo; idx++) {         //到目前表格行结束
					int rowindx = rowHeights.size() - 1 - (idx-rowStartIndx);
					if (rowindx >= 0){
						span = span + rowHeights.get(rowindx);        //
					}
				}
				int cw = getCellWidth(td, i);
				Rectangle rect = new Rectangle(cellX, y - span, cw, span);
				if(hasClass(td,"topLeft2bottomRightLine")){    //画斜线
					printSpecialStyleCell(g,font,rect,td);
				}
				else{
					Alignment align = readAlignment(td);
					// Text sits at the bottom of the visible part of the cell.
					if (!lastPage)
						align.setAlignmentV(Alignment.valignment.bottom);
					String style=td.getAttribute("style");     //垂直高度
					if (style!=null && style.indexOf("orientation:vertical")>=0){
						printStringVertical(g, getText(td), rect, font, align,padding, false);
					}
					else
						printStringFitWidth(g, getText(td), rect, font, align,padding);
				}
				EdgeSetting<LineStyle> borders = readBorders(td);
				// The partial cell gets a bottom border, and a top border only when it begins at
				// the top of the content area; vertical text loses its side borders.
				if (!lastPage) {
					if (!isTopLine(rect.y) )
						borders.setTop(LineStyle.NotDraw);

					borders.setBottom(LineStyle.Default);

					String style=td.getAttribute("style");     //垂直高度
					if (style!=null && style.indexOf("orientation:vertical")>=0){  //垂直方向时将左右的线条去掉
						borders.setLeft(LineStyle.NotDraw);
						borders.setRight(LineStyle.NotDraw);
					}
				}
				printRect(g, rect.x, rect.y, rect.width, rect.height, borders);
			}
		}
	}
	/**
	 * 绘制行合并的单元格。在当前行未绘制的行合并的单元格。 isForce, 强行绘制非结束行合并单元格。非结束行的行合并单元格 rowhight
	 * 使用预设值 pendingCells - 未完成的合并单元格。会被清空
	 */
	private void drawCompletedRowSpans(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, HtmlElement[] pendingCells, int[] spans, HtmlElement trCurrent, int currentRowNo, int x, int y) throws PrinterException {   //x,y为pendingCells开始的位置
		int cellX = x;
		for (int i = 0; i < spans.length; i++) {		//到目前打印行为止，含有多少跨行需要进行处理
			// A counter at or beyond the current row means the span is still running.
			if (spans[i]>=currentRowNo)   //当前状态为非结束
					continue;
			cellX=x;       //每行都从x开始
			if (pendingCells[i] != null) {
				//判断是否需要重新调整 X坐标
				for (int j=0;j<i;j++){
					cellX+=colWidths[j];
				}

				HtmlElement td = pendingCells[i];
				int rowSpan = getRowSpan(td);
				int span = 0;
				// Sums the last rowSpan entries of rowHeights, which are the rows the cell
				// covered; when fewer rows were recorded, as after a page break, only those are
				// summed.
				for (int idx = rowHeights.size() - 1; idx >= 0; idx--) {
					if (idx > rowHeights.size() - 1 - rowSpan) {
						span = span + rowHeights.get(idx);        //跨行的长度,采用span的原因是存在隐藏行
					}
				}
				// Nothing is drawn when no row heights are recorded, but the slot is cleared in
				// either case.
				if (span>0) {
					int cw = getCellWidth(td, i);
					// The cell ends at y, the bottom of the previous row, and extends upward by
					// the summed height.
					Rectangle rect = new Rectangle(cellX, y - span, cw, span);      //x为起始位置
					if(hasClass(td,"topLeft2bottomRightLine")){    //画斜线
						 printSpecialStyleCell(g,font,rect,td);
					}
					else{
						String style=td.getAttribute("style");     //垂直高度
						if (style!=null && style.indexOf("orientation:vertical")>=0){
							printStringVertical(g, getText(td), rect, font, readAlignment(td),padding, false);
						}
						else
							printStringFitWidth(g, getText(td), rect, font, readAlignment(td),padding);
					}

					EdgeSetting<LineStyle> borders = readBorders(td);
					printRect(g, rect.x, rect.y, rect.width, rect.height, borders);
				}
				pendingCells[i] = null;
			}
		}
	}


	/**
	 * Sums the widths over the cell's colspan from startCol on; a colspan reaching past the last
	 * column throws ArrayIndexOutOfBoundsException.
	 */
	protected int getCellWidth(HtmlElement td, int startCol) {
		int cw = 0;
		for (int i = 0; i < getColSpan(td); i++) {
			cw += colWidths[startCol + i];
		}
		return cw;
	}

	// 打印承接上一页的行
	private int printCarriedRow(Graphics2D g, PageFormat pf, int pageIndex, HtmlElement trRow, int rowNo, int x, int y) throws PrinterException {
		// Works like printCells, but uses the page's default font, centered text and full borders,
		// and draws a spanning cell at once at rowHeight times its rowspan instead of deferring
		// it.
		int cols = colWidths.length;
		int cellX = x; // cell x-position
		HtmlElement[] cells = trRow.getElements();
		Font rfont =defaultFont;
		int rowHeight = calRowHeight(g, rfont, pf, pageIndex, trRow, rowNo, rowSpanCounts, colWidths);

		int cellCounter = 0;
		for (int i = 0; i < cols; i++) {

			if (rowSpanCounts[i] >= rowNo) {
				cellX += colWidths[i];
				continue;
			}

			HtmlElement td = cells[cellCounter];
			cellCounter++;

			int cw = 0;
			for (int j = 0; j < getColSpan(td); j++) {
				cw += colWidths[i + j];
			}
			i += getColSpan(td) - 1; // next unspanned column.

			int rowSpan = getRowSpan(td);
			if (cw > 0) {

				Rectangle rect = new Rectangle(cellX, y, cw, rowHeight * rowSpan);
				printStringFitWidth(g, getText(td), rect, rfont, defaultAlignment, padding);

				printRect(g, rect.x, rect.y, rect.width, rect.height);
			}
			cellX += cw;

			rowSpanCounts[i] += getRowSpan(td); // 行合并不一定在一个页上
		}

		return rowHeight;
	}

	// 计算表格各行高度之和
	protected int calTableHeight(Graphics2D g, Font font, PageFormat pf, int pageIndex, HtmlTable subtable, int[] rowSpans, int[] colWidths) throws PrinterException {
		// Sums calRowHeight over all rows, numbered from 0, reading the given counters without
		// updating them.
		int rowNo = 0;
		int h = 0;
		for (HtmlElement tr : subtable.getElements()) {
			h += calRowHeight(g, font, pf, pageIndex, tr, rowNo++, rowSpans, colWidths);
		}
		return h;
	}

	/**
	 * Returns the wrapped text height of the tallest single-row cell; spanning cells and covered
	 * columns add nothing, so a row made only of spanning cells measures 0. A diagonal cell counts
	 * as two em, and an embedded table counts its tallest cell times its row count.
	 */
	protected int calRowHeight(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, HtmlElement tr, int rowNo, int[] rowSpans, int[] colWidths) throws PrinterException {
		Font rfont =font;

		int rowHeight = 0; // Default height
		int cellCounter = 0;
		HtmlElement[] cells = tr.getElements();
		for (int i = 0; i < colWidths.length; i++) {

			if (rowSpans[i] >= rowNo) {
				continue;
			}
			if (cellCounter>=cells.length)  //非完全的行，列数比较少
				break;
			HtmlElement td = cells[cellCounter];
			cellCounter++;

			if (getRowSpan(td) > 1) {
				i += getColSpan(td) - 1; // Next unspanned column
			}
			else {
				int w = 0;
				for (int j = 0; j < getColSpan(td); j++) {
					w += colWidths[i + j];
				}
				i += getColSpan(td) - 1; // Next unspanned column

				int r = 0;
				if (w > 0) {

					Rectangle rect = new Rectangle(0,0, w, 0);
					HtmlTable subtable = containTable(td);
					if (subtable == null) {
                        if (hasClass(td,"topLeft2bottomRightLine")){
							r+=2* emToPixels(g, font, 1.0);   //斜线标题留两个空格位置
						}
						else {
							// Only measures, since the last flag is true, using the same alignment
							// and padding that printCells will use.
							r += printStringFitWidth(g, getText(td), rect, font, readAlignment(td), readPadding(g, rfont, td), true);
						}
					}
					else { // subtable in table.
						r+=measureTableMaxWidth(g,rfont,subtable,rect)*subtable.getElements().length;    //row的数量
					}
				}

				rowHeight = rowHeight < r ? r : rowHeight;
			}
		}
		return rowHeight;
	}

	/**
	 * 计算表格元素在指定宽度区域内的高度。在指定的宽度的区域内，按照表格单元格本来的设置进行绘制， 每个单元格的宽度按照比例进行设置。
	 */
	private int measureRowHeight(Graphics2D g, Font font, PageFormat pageFormat, int pageIndex, HtmlElement tr, int rowNo, int[] rowSpans, int[] colWidths) throws PrinterException {
		// Same as calRowHeight, but with the default alignment and padding and without the check
		// for short rows.
		Font rfont =font;

		int rowHeight = 0; // Default height
		int cellCounter = 0;
		HtmlElement[] cells = tr.getElements();
		for (int i = 0; i < colWidths.length; i++) {

			if (rowSpans[i] >= rowNo) {
				continue;
			}

			HtmlElement td = cells[cellCounter];
			cellCounter++;

			if (getRowSpan(td) > 1) {
				i += getColSpan(td) - 1; // Next unspanned column
			}
			else {
				int w = 0;
				for (int j = 0; j < getColSpan(td); j++) {
					w += colWidths[i + j];
				}
				i += getColSpan(td) - 1; // Next unspanned column

				int r = 0;
				if (w > 0) {

					Rectangle rect = new Rectangle(0,0, w, 0);
					HtmlTable subtable = containTable(td);
					if (subtable == null) {
						r += printStringFitWidth(g, getText(td), rect, font, defaultAlignment, padding, true);
					}
					else { // subtable in table.
						r+=measureTableMaxWidth(g,rfont,subtable,rect)*subtable.getElements().length;    //row的数量
					}
				}

				rowHeight = rowHeight < r ? r : rowHeight;
			}
		}
		return rowHeight;
	}

	/**
	 * 计算表格元素在指定宽度区域内的高度
	 */
	private int measureTableHeight(Graphics2D g, Font font, HtmlTable subtable, Rectangle rect) throws PrinterException {
		// Sums, over the rows, each row's tallest cell, with every cell measured at the full rect
		// width.
		int h=0;
		for (HtmlElement tr : subtable.getElements()) { // 行
			int rh=0;
			for (HtmlElement td : tr.getElements()) { // 列
				int th = printStringFitWidth(g, getText(td), rect, font, defaultAlignment, padding, true);
				if (th>rh)
					rh=th;
			}
			h+=rh;
		}
		return h;
	}

	/**
	 * 获取表格中单元格的最大高度
	 */
	private int measureTableMaxWidth(Graphics2D g, Font font, HtmlTable subtable, Rectangle rect) throws PrinterException {
		// Returns the height of the tallest cell in the table, each cell measured at the full rect
		// width; calRowHeight multiplies it by the row count.
		int rMax=0;
		for (HtmlElement tr : subtable.getElements()) { // 行
			for (HtmlElement td : tr.getElements()) { // 列
				int th = printStringFitWidth(g, getText(td), rect, font, defaultAlignment, padding, true);
				if (th>rMax)
					rMax=th;
			}
		}
		return rMax;
	}


	/**
	 * 获取表格中所含有的表格
	 */

	protected HtmlTable containTable(HtmlElement td) {
		// Only the first child is checked; a table placed further down in the cell is not
		// returned.
		HtmlElement[] elems = td.getElements();
		if(elems.length<=0){
			return null;
		}
		if (elems[0] instanceof HtmlTable)
			return (HtmlTable) elems[0];
		else
			return null;
	}


	/**
	 * A row counts as a column header when any of its children is an HtmlTableHeader whose class
	 * contains col.
	 */
	protected boolean isColHeader(HtmlElement element) {
		HtmlElement[] elements =  element.getElements();
		for (int i=elements.length-1;i>=0;i--){
			if (elements[i] instanceof HtmlTableHeader && hasClass(elements[i],"col"))
				return true;
		}
		return false;
	}

	/**
	 * -1 is the marker that finish sets.
	 */
	public boolean isEnd() {      // 结束
		return startPosition == -1;
	}




	/**
	 * inner class to mark the out of data position.
	 */
	public class OutOfDataException extends Exception{
		/**
		 * The y just below the last printed content; doPrintJob continues the next data page from
		 * there.
		 */
		int position;
		public OutOfDataException(int p){
			this.position =p;
		}
	}


	/**
	 * Depth-first search, children in order, for the first HtmlTable with class regularTable;
	 * returns null when there is none.
	 */
	protected HtmlElement findReportGrid(HtmlElement document) {
		HtmlElement[] children = document.getElements();
		for (HtmlElement sub : children) {
			if (sub instanceof HtmlTable && hasClass(sub, "regularTable"))
				return sub;
			sub = findReportGrid(sub);
			if (sub != null)
				return sub;
		}
		return null;
	}

	private HtmlElement findPageContainer(HtmlElement document) {
		HtmlElement[] children = document.getElements();
		for (HtmlElement sub : children) {
			if (sub instanceof HtmlTable && hasClass(sub, "pageContainer"))
				return sub;
			sub = findReportGrid(sub);             // 深度搜索
			if (sub != null)
				return sub;
		}
		return null;
	}

// 列跨
	protected int getColSpan(HtmlElement td) {
		// A missing or blank colspan means 1; a value that is not an integer throws
		// NumberFormatException.
		int r = 1;
		if (!StringUtil.isNullOrBlank(td.getAttribute("colspan"))) {
			r = Integer.parseInt(td.getAttribute("colspan"));
		}
		return r;
	}

	// 行跨
	protected int getRowSpan(HtmlElement td) {
		// A missing or blank rowspan means 1; a value that is not an integer throws
		// NumberFormatException.
		int r = 1;
		if (!StringUtil.isNullOrBlank(td.getAttribute("rowspan"))) {
			r = Integer.parseInt(td.getAttribute("rowspan"));
		}
		return r;
	}

	// 获取元素对应的文本，包括嵌套元素的文本。
	protected String getText(HtmlElement elem) {
		// Concatenates the text of all descendants in order. Each text node is trimmed, has its
		// strong tags removed, is converted with HtmlUtil.toStringContent and loses its trailing
		// spaces.
		StringBuilder r = new StringBuilder();
		for (HtmlElement e : elem.getElements()) {
			if (e instanceof HtmlContent) {
				String value = ((HtmlContent) e).getContent();
				value = value.trim(); // 可能有空格

				// 去掉粗体startTag
				String[] tagsStrong = StringUtil.greps(value, "<[/]?strong[^<>]*>");
				for (String v : tagsStrong) {
					value = value.replace(v, "");
				}

				value = HtmlUtil.toStringContent(value); // html content
				while (value.endsWith(" ")) {
					value = value.substring(0, value.length() - 1);
				}
				r.append(value);
			}
			else
				r.append(getText(e));
		}
		return r.toString();
	}

	// 准备下一页的数据
	protected PrintablePage prepareNextPage(HtmlTable continuedTable, int thePage, int curDataSection, int curDataPage) {     //当前的pageindex
		// Builds the successor with no Book, starting at thePage in the given section and data
		// page. Per-page settings are copied from the printer's print setting for every section up
		// to curDataSection. This page's pendingCells and rowSpanCounts are handed over by
		// reference as carried state.
		PrintablePage preparedPage = null;
		PrintableReportPage printablePage = new PrintableReportPage(null, printer, null, thePage, curDataSection,curDataPage);

		printablePage.printTitlePerPage = printer.getPrintSetting().isPrintTitlePerPage();
		printablePage.sectionTitlePerPage = new boolean[curDataSection + 1];
		printablePage.gridHeaderPerPage = new boolean[curDataSection + 1];
		for (int i = 0; i < curDataSection + 1; i++) {                            //跨页的数据段落存在
			printablePage.sectionTitlePerPage[i] = printer.getPrintSetting().isPrintSectionTitlePerPage();
			printablePage.gridHeaderPerPage[i] = printer.getPrintSetting().isPrintGridHeaderPerPage();
		}
		printablePage.printColHeaderPerPage = printer.getPrintSetting().isPrintGridColHeaderPerPage();

		printablePage.carriedCells = this.pendingCells;
		printablePage.carriedRowSpans = this.rowSpanCounts;

		preparedPage = printablePage;
		return preparedPage;
	}

	// 构造下一页并通知打印器开始新页, startPage 为下一页的起始位置（-1 表示结束打印）
	protected void newPage(PageFormat pageFormat, int pageIndex, HtmlTable continuedTable, int startPage,int curDataSection, int curDataPage) {     //当前的pageindex

		// The successor is passed to printer.startNewPage together with this page's index.
		PrintablePage nextPage = prepareNextPage(continuedTable, startPage,curDataSection,curDataPage);

		printer.startNewPage(pageIndex, nextPage);
	}
	/**
	 * 表拆分，分成两个表
	 */
	public class OutOfPageException extends Exception{
		/**
		 * Row index at which the successor page resumes, either a data grid row or a page
		 * container row.
		 */
		int position;
		public OutOfPageException(int position){
			this.position =position;
		}
	}
}
