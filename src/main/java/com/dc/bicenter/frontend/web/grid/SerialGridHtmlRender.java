/*
 * Converts a ReportResultSet into an HTML table element. genHtmlElement clears the truncated-text
 * map and builds one RenderState, which holds the hidden columns, unit converter, border flag,
 * row-header width and an access-right cache. It then either builds the part-print table, or emits
 * header rows and then data rows. Both row groups go through LayoutTracker, which decides per row
 * which cells appear and with what colspan/rowspan by tracking columns still covered from above.
 * Each cell is formatted by textOf, checked by isAccessible, classified as numeric by
 * numericValue, and may be converted to Chinese money text. An instance keeps bigStrs between
 * calls, so it reflects only the latest render.
 */
package com.dc.bicenter.frontend.web.grid;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.IContext.ContextScope;
import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.frontend.report.freereport.FreeReportDefineResultSet;
import com.dc.bicenter.frontend.report.freereport.IAccessController;
import com.dc.bicenter.frontend.report.freereport.MoneyUtil;
import com.dc.bicenter.frontend.report.freereport.ParametersHolder;
import com.dc.bicenter.frontend.report.freereport.PrintAttributeDefine;
import com.dc.bicenter.frontend.report.freereport.PrintRowAttributeDefine;
import com.dc.bicenter.frontend.report.freereport.ReportDefine;
import com.dc.bicenter.frontend.report.freereport.ReportSectionDefine;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.DataCellHolder;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.INumberConverter;
import com.dc.bicenter.frontend.report.result.MultiDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.UnitConverter;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlLink;
import com.dc.bicenter.frontend.web.html.HtmlSpan;
import com.dc.bicenter.frontend.web.html.HtmlTable;
import com.dc.bicenter.frontend.web.html.HtmlTableCell;
import com.dc.bicenter.frontend.web.html.HtmlTableHeader;
import com.dc.bicenter.frontend.web.html.HtmlTableRow;
import com.dc.bicenter.frontend.web.html.HtmlUtil;
import com.dc.bicenter.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表结果集的表格渲染器（可带行号列、列号行）。
 * <p>
 * 输出 class 为 regularTable 的表格：列表头各行在前（TH，class 含 col，行表头列上方的格子另含 topleft），
 * 其后为数据行（TD，数值格 class 为 n 并带属性 val，其余为 txt；行表头列另含 row）。
 * 单元格按属性 colspan/rowspan 合并，mergeRow 列合并相邻的相同值；隐藏列（本地属性 hideCols）的格子带 display:none。
 * 单元格内容为 HtmlContent（已转义的文本），有 href 时包在链接中；无权访问（access.id）的单元格显示为 #########。
 * 套打（参数 print=part）时输出 class 为 partPrint 的表格，见 {@link #genPartPrintTable}。
 * </p>
 * 本类为交互式表格：列表头带列序号 colIdx，过长的文本截断显示，全文见 {@link #getBigStrs()}。
 */
public class SerialGridHtmlRender {
	/**
	 * 无权访问的单元格显示的内容。
	 */
	public static final String MASKED_TEXT = "#########";

	/**
	 * 交互式表格中文本超过此长度时截断显示。
	 */
	private static final int BIG_STR_LENGTH = 256;

	/**
	 * Fixed at construction. Controls the colIdx attribute on header cells and the truncation of
	 * long texts.
	 */
	private final boolean interactive;
	private boolean serialCol = false;
	private boolean serialRow = false;
	/**
	 * Insertion order follows cell rendering order. Keys are numbered from the map's size, so
	 * within one render they are unique: bigStr0, bigStr1, and so on.
	 */
	private final Map<String, String> bigStrs = new LinkedHashMap<String, String>();

	public SerialGridHtmlRender() {
		this(true);
	}

	/**
	 * @param interactive :是否为交互式表格（列表头带列序号，长文本截断）。
	 */
	protected SerialGridHtmlRender(boolean interactive) {
		this.interactive = interactive;
	}

	/**
	 * 是否在列表头下输出列号行。
	 */
	public void setSerialCol(boolean serialCol) {
		this.serialCol = serialCol;
	}

	/**
	 * 是否在首列输出行号，行号从本地属性 startRowIdx + 1 开始。
	 */
	public void setSerialRow(boolean serialRow) {
		this.serialRow = serialRow;
	}

	public boolean isSerialRow() {
		return this.serialRow;
	}

	/**
	 * 最近一次生成的表格中被截断显示的文本：键为单元格的 bigStr 属性值，值为全文。
	 */
	public Map<String, String> getBigStrs() {
		return this.bigStrs;
	}

	/**
	 * 导出为纯文本内容时返回true：不输出链接、金额表格、嵌套表格。
	 */
	protected boolean isPlainContent() {
		return false;
	}

	/**
	 * 数据单元格生成后的处理，供子类扩展。
	 * 
	 * @param td :生成的单元格。
	 * @param numeric :是否数值单元格。
	 * @param val :数值单元格的值（无格式），其它为null。
	 */
	protected void decorateDataCell(HtmlElement td, boolean numeric, String val) {
	}

	/**
	 * 根据结果集生成表格。
	 */
	public HtmlElement genHtmlElement(ReportResultSet resultSet, IContext context) {
		// Clearing must come first: keys are derived from the map size, so leftovers would shift
		// numbering and keep texts from an earlier table.
		bigStrs.clear();
		// prepareHideCols runs before any cell is formatted because it also hands the result set
		// and hidden columns to FormulaDataCell.
		RenderState st = new RenderState(resultSet, context, prepareHideCols(resultSet, context));
		// Part printing skips the regular layout entirely, so the serialRow and serialCol flags do
		// not apply to it.
		if (isPartPrint(context)) {
			return genPartPrintTable(st);
		}

		HtmlTable table = new HtmlTable();
		table.setAttribute("class", "regularTable");
		table.setAttribute("border", st.hasBorder ? "1" : "0");
		table.setAttribute("cellspacing", "0");
		table.setAttribute("style", "border-collapse:collapse;");
		appendHeaderRows(table, st);
		appendDataRows(table, st);
		return table;
	}

	/**
	 * 计算本节的隐藏列并放入上下文（hideCols、resultSet），供公式单元格计算使用。
	 */
	private Map<Integer, String> prepareHideCols(ReportResultSet resultSet, IContext context) {
		Map<Integer, String> hideCols = null;
		Object define = context.getAttribute("tmpleFile", ContextScope.local);
		Object params = context.getAttribute("globleParams");
		// Hidden columns come from the report definition for the current section only when both
		// context values have the expected types. Otherwise the local hideCols attribute is used.
		if (define instanceof ReportDefine && params instanceof ParametersHolder) {
			ReportDefine reportDefine = (ReportDefine) define;
			hideCols = reportDefine.getHideColIdxs(sectionIndex(context, reportDefine), (ParametersHolder) params);
		} else {
			hideCols = context.getAttribute("hideCols", ContextScope.local);
		}
		// Guarantees a non-null map, so rendering code can call containsKey without null checks.
		if (hideCols == null) {
			hideCols = new HashMap<Integer, String>();
		}
		FormulaDataCell.prepareContext(resultSet, hideCols, context);
		return hideCols;
	}

	private static int sectionIndex(IContext context, ReportDefine define) {
		Object section = context.getAttribute("section", ContextScope.local);
		try {
			// A missing section throws on toString and a value such as "all" fails parsing; both
			// are caught and fall through to 0. For example, "2" with 3 sections gives 2, while
			// "5" gives 0.
			int idx = Integer.parseInt(section.toString().trim());
			if (idx >= 0 && idx < define.getSections().size()) {
				return idx;
			}
		} catch (Exception e) {
			// 未指定或为all时取第一节
		}
		return 0;
	}

	private static boolean isPartPrint(IContext context) {
		String print = context.getRequestParameter("print");
		// A local attribute overrides the request parameter in both directions. A request with
		// print=part but a local value "full" is not part print, and the comparison ignores case.
		Object local = context.getAttribute("print", ContextScope.local);
		if (local != null) {
			print = local.toString();
		}
		return "part".equalsIgnoreCase(print);
	}

	// ---------------------------------- 表头与数据行 ----------------------------------

	private void appendHeaderRows(HtmlTable table, RenderState st) {
		DataCellHolder header = st.resultSet.getColHeader();
		int headerRows = header == null ? 0 : header.getRowNum();
		// Without a column header there are no header rows, but the column-number row is still
		// emitted when serialCol is set.
		int totalRows = headerRows + (serialCol ? 1 : 0);
		int cols = st.resultSet.getDataColCount();

		// A null tracker is never used: with no header, headerRows is 0 and the header branch
		// below is never entered.
		LayoutTracker tracker = header == null ? null : new LayoutTracker(header);
		for (int r = 0; r < totalRows; r++) {
			HtmlTableRow tr = new HtmlTableRow();
			if (serialRow && r == 0) {
				HtmlTableHeader topLeft = newHeader("topleft", "行号");
				// The corner cell spans every header row including the serial row, so the
				// row-number column lines up. For example, 2 header rows plus serialCol gives
				// rowspan 3.
				if (totalRows > 1) {
					topLeft.setAttribute("rowspan", Integer.toString(totalRows));
				}
				tr.addHtmlElement(topLeft);
			}
			if (r < headerRows) {
				// allowMerge is false, so mergeRow never merges header cells.
				for (Slot slot : tracker.layoutRow(r, false, st)) {
					tr.addHtmlElement(headerCell(slot, r, st));
				}
			} else {
				// 列号行
				for (int c = 0; c < cols; c++) {
					// One cell per column, with no spans. With rowHeaderWidth 2 and 5 columns the
					// captions are "列号", "", "1", "2", "3".
					String caption = c < st.rowHeaderWidth ? (c == 0 ? "列号" : "") : Integer.toString(c - st.rowHeaderWidth + 1);
					HtmlTableHeader th = newHeader("col serial", caption);
					if (st.hideCols.containsKey(c)) {
						th.setAttribute("style", "display:none;");
					}
					tr.addHtmlElement(th);
				}
			}
			table.addHtmlElement(tr);
		}
	}

	private void appendDataRows(HtmlTable table, RenderState st) {
		DataCellHolder cells = st.resultSet.getCells();
		// startRowIdx is read only when row numbers are shown. A value of 20 numbers the first row
		// 21.
		int startRowIdx = serialRow ? startRowIdx(st.context) : 0;
		LayoutTracker tracker = new LayoutTracker(cells);
		for (int r = 0; r < cells.getRowNum(); r++) {
			HtmlTableRow tr = new HtmlTableRow();
			if (serialRow) {
				tr.addHtmlElement(newHeader("row serial", Integer.toString(startRowIdx + r + 1)));
			}
			for (Slot slot : tracker.layoutRow(r, true, st)) {
				tr.addHtmlElement(dataCell(slot, r, st));
			}
			// 分页与打印定位是行的属性，读取者看行的第一个元素
			HtmlElement[] elements = tr.getElements();
			// The guard avoids calling getCell on a holder with no columns.
			DataCell first = cells.getColNum() > 0 ? cells.getCell(0, r) : null;
			// Page-break and print-position attributes are taken from column 0 and set on the
			// row's first element, which may be the row-number cell or a merged cell from another
			// column. Because copyProperty never overwrites, a first cell that already copied its
			// own values keeps them.
			if (elements.length > 0 && first != null) {
				copyProperty(first, elements[0], "break", "break");
				copyProperty(first, elements[0], "printYPos", "printypos");
			}
			table.addHtmlElement(tr);
		}
	}

	private static int startRowIdx(IContext context) {
		Object idx = context.getAttribute("startRowIdx", ContextScope.local);
		if (idx instanceof Number) {
			return ((Number) idx).intValue();
		}
		try {
			// Accepts a Number or a numeric string. Any other value, or none at all, gives 0.
			return idx == null ? 0 : Integer.parseInt(idx.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private HtmlElement headerCell(Slot slot, int row, RenderState st) {
		HtmlTableHeader th = new HtmlTableHeader();
		DataCell cell = slot.cell;
		boolean diagonal = isDiagonal(cell);
		// Columns inside the row-header width also get "topleft". slot.col is the underlying
		// column index, so a header spanning columns 1–3 reports colIdx 1.
		th.setAttribute("class", "col" + (slot.col < st.rowHeaderWidth ? " topleft" : "")
				+ (diagonal ? " topLeft2bottomRightLine" : ""));
		setSpans(th, slot);
		setStyle(th, cell, st.hideCols.containsKey(slot.col), st);
		if (interactive) {
			th.setAttribute("colIdx", Integer.toString(slot.col));
		}
		// isData is false, so no formula context is attached to header cells.
		String text = textOf(cell, slot.col, row, st, false);
		if (diagonal) {
			addDiagonalContent(th, cell, text);
		} else {
			th.addHtmlElement(newContent(text));
		}
		return th;
	}

	private HtmlElement dataCell(Slot slot, int row, RenderState st) {
		HtmlTableCell td = new HtmlTableCell();
		DataCell cell = slot.cell;
		boolean hidden = st.hideCols.containsKey(slot.col);
		setSpans(td, slot);
		setStyle(td, cell, hidden, st);
		// A gap in the holder still gets its spans and style, but shows as an empty text cell.
		if (cell == null) {
			td.setAttribute("class", "txt");
			td.addHtmlElement(newContent(""));
			return td;
		}
		copyProperty(cell, td, "break", "break");
		copyProperty(cell, td, "printYPos", "printypos");
		String rowClass = slot.col < st.rowHeaderWidth ? " row" : "";
		// Hidden cells keep their spans and a display:none style but get empty content. Access
		// checks, numeric handling and decorateDataCell are skipped for them.
		if (hidden) {
			// 隐藏列不显示，也不打印、不导出
			td.setAttribute("class", "txt" + rowClass);
			td.addHtmlElement(newContent(""));
			return td;
		}

		// The text is formatted even for a masked cell, and it attaches the formula context, but a
		// masked cell shows only MASKED_TEXT.
		String text = textOf(cell, slot.col, row, st, true);
		boolean masked = !isAccessible(cell, st);
		// A masked cell gets a null val, so it is never numeric and its number never appears in
		// the val attribute.
		String val = masked ? null : numericValue(cell);
		String chinese = toChineseMoney(cell, val);
		if (chinese != null) {
			// 大写金额按文本输出
			text = chinese;
			// Clearing val makes the cell text-classed and keeps it out of the money grid in
			// addDataContent.
			val = null;
		}
		boolean numeric = val != null;
		boolean diagonal = isDiagonal(cell);
		td.setAttribute("class", (numeric ? "n" : "txt") + rowClass + (diagonal ? " topLeft2bottomRightLine" : ""));
		// val is "" when the value is numeric but the literal cannot be parsed. Such a cell keeps
		// class n but gets no val attribute.
		if (numeric && val.length() > 0) {
			td.setAttribute("val", val);
		}

		if (masked) {
			td.addHtmlElement(newContent(MASKED_TEXT));
		} else if (diagonal) {
			addDiagonalContent(td, cell, text);
		} else {
			addDataContent(td, cell, text, numeric ? val : null);
		}
		// Subclasses see numeric and val after masking and the Chinese money conversion, so a
		// masked or Chinese money cell always arrives as non-numeric.
		decorateDataCell(td, numeric, val);
		return td;
	}

	/**
	 * 数据单元格的内容：金额表格、嵌套表格、文本，有 href 时包在链接中。
	 */
	private void addDataContent(HtmlTableCell td, DataCell cell, String text, String val) {
		// The money grid needs a moneyFormat, a non-blank raw value and non-plain output. Chinese
		// money cells never reach it because dataCell has already set their val to null.
		if (!StringUtil.isNullOrBlank(cell.getProperty("moneyFormat")) && !StringUtil.isNullOrBlank(val)
				&& !isPlainContent()) {
			td.addHtmlElement(MoneyUtil.toHtmlMoneyGrid(NumberUtil.parseNumber(val)));
			return;
		}

		if (cell instanceof MultiDataCell && !isPlainContent()) {
			MultiDataCell multi = (MultiDataCell) cell;
			// A 1×1 layout falls through and renders as ordinary text.
			if (multi.getLayoutColCount() > 1 || multi.getLayoutRowCount() > 1) {
				td.addHtmlElement(embedGrid(multi));
				return;
			}
		}

		// For example, a 300-character text becomes its first 256 characters plus "...", the full
		// text is stored under a key such as bigStr0, and the cell gets bigStr="bigStr0".
		if (interactive && text.length() > BIG_STR_LENGTH) {
			String key = String.format("bigStr%d", bigStrs.size());
			bigStrs.put(key, text);
			td.setAttribute("bigStr", key);
			text = text.substring(0, BIG_STR_LENGTH) + "...";
		}

		HtmlElement content = newContent(text);
		String href = cell.getProperty("href");
		// Truncation happens first, so a link wraps the shortened text. Plain output drops the
		// link and keeps the text.
		if (!StringUtil.isNullOrBlank(href) && !isPlainContent()) {
			HtmlLink link = new HtmlLink();
			link.setAttribute("href", href);
			link.addHtmlElement(content);
			content = link;
		}
		td.addHtmlElement(content);
	}

	/**
	 * 多值单元格按其布局（行数×列数）生成嵌套表格。
	 */
	private static HtmlTable embedGrid(MultiDataCell cell) {
		String[] values = cell.getFormatedValues();
		// Layout counts below 1 are treated as 1, so at least one embedded cell is produced.
		int cols = Math.max(1, cell.getLayoutColCount());
		int rows = Math.max(1, cell.getLayoutRowCount());
		HtmlTable grid = new HtmlTable();
		grid.setAttribute("class", "embedGrid");
		grid.setAttribute("style", "width:100%;");
		for (int r = 0; r < rows; r++) {
			HtmlTableRow tr = new HtmlTableRow();
			for (int c = 0; c < cols; c++) {
				// Row-major order: with 2 columns, row 1 column 0 takes values[2]. Missing values
				// give empty cells, and values beyond rows×cols are not shown.
				int idx = r * cols + c;
				HtmlTableCell td = new HtmlTableCell();
				td.addHtmlElement(newContent(idx < values.length ? values[idx] : ""));
				tr.addHtmlElement(td);
			}
			grid.addHtmlElement(tr);
		}
		return grid;
	}

	/**
	 * 斜线表头：右上、左下两段文字，取 specialCaptions，未定义时取单元格文本的前两行。
	 */
	private static void addDiagonalContent(HtmlElement cellElement, DataCell cell, String text) {
		String[] captions = StringUtil.stringToArray(cell.getProperty("specialCaptions"));
		// Falls back to the text lines only when specialCaptions yields no entries.
		if (captions.length == 0) {
			captions = StringUtil.getLines(text);
		}
		// The first caption goes in a right-aligned block and the second in a left-aligned one.
		// Only two captions are used, and a missing one gives an empty block.
		String[] aligns = { "right", "left" };
		for (int i = 0; i < aligns.length; i++) {
			HtmlSpan span = new HtmlSpan();
			span.setAttribute("style", String.format("display:block;text-align:%s;", aligns[i]));
			span.addHtmlElement(newContent(i < captions.length ? captions[i].trim() : ""));
			cellElement.addHtmlElement(span);
		}
	}

	// ---------------------------------- 套打 ----------------------------------

	/**
	 * 套打表格（class 为 partPrint），本页数据打印为一页，即表格的一行，其中：
	 * class 为 fixPos 的格子内一行，各格为定义了 print（x,y,w,h）的单元格，按定位打印；
	 * class 为 printRow 的格子（属性 startY 为起始高度）内为定义了 printRow 的数据行，逐列输出。
	 */
	private HtmlTable genPartPrintTable(RenderState st) {
		HtmlTable table = new HtmlTable();
		table.setAttribute("class", "partPrint");
		table.setAttribute("border", "0");
		HtmlTableRow page = new HtmlTableRow();
		table.addHtmlElement(page);

		HtmlTableRow fixPosRow = new HtmlTableRow();
		HtmlTableCell printRows = new HtmlTableCell();
		printRows.setAttribute("class", "printRow");
		// Taken from the first printRowDef cell found in row-major order. Later definitions do not
		// change it.
		String startY = null;

		DataCellHolder cells = st.resultSet.getCells();
		// Keyed by identity, so a cell object that appears in several positions creates only one
		// fixPos entry.
		Map<DataCell, Boolean> placed = new IdentityHashMap<DataCell, Boolean>();
		for (int r = 0; r < cells.getRowNum(); r++) {
			HtmlTableRow tr = new HtmlTableRow();
			boolean isPrintRow = false;
			for (int c = 0; c < cells.getColNum(); c++) {
				DataCell cell = cells.getCell(c, r);
				HtmlTableCell td = new HtmlTableCell();
				// Every position gets a td, even null or repeated ones, so each row holds one cell
				// per column and the columns stay aligned.
				tr.addHtmlElement(td);
				// Only a repeat of the left neighbour in the same row is skipped. A cell repeated
				// down rows is written again on each row.
				if (cell == null || (c > 0 && cell == cells.getCell(c - 1, r))) {
					continue; // 合并单元格只在首列输出内容
				}
				// Text defaults to the mask. Only accessible cells are formatted and may be
				// converted to Chinese money text.
				String text = MASKED_TEXT;
				if (isAccessible(cell, st)) {
					text = textOf(cell, c, r, st, true);
					String chinese = toChineseMoney(cell, numericValue(cell));
					text = chinese == null ? text : chinese;
				}
				// Hidden columns are still emitted, with display:none.
				setStyle(td, cell, st.hideCols.containsKey(c), st);
				td.addHtmlElement(newContent(text));

				String print = cell.getProperty("print");
				if (!StringUtil.isNullOrBlank(print) && !placed.containsKey(cell)) {
					placed.put(cell, Boolean.TRUE);
					HtmlTableCell fix = new HtmlTableCell();
					fix.setAttribute("print", print);
					fix.addHtmlElement(newContent(text));
					fixPosRow.addHtmlElement(fix);
				}
				String rowDef = cell.getProperty("printRowDef");
				if (!StringUtil.isNullOrBlank(rowDef)) {
					isPrintRow = true;
					if (startY == null) {
						startY = printRowPos(st.context, rowDef);
					}
				}
			}
			// Only rows holding at least one printRowDef cell are kept. Fixed-position cells from
			// other rows were already collected above.
			if (isPrintRow) {
				printRows.addHtmlElement(tr);
			}
		}

		if (fixPosRow.getElements().length > 0) {
			HtmlTableCell fixPos = new HtmlTableCell();
			fixPos.setAttribute("class", "fixPos");
			fixPos.addHtmlElement(fixPosRow);
			page.addHtmlElement(fixPos);
		}
		// A missing or blank start position is written as "0".
		if (printRows.getElements().length > 0) {
			printRows.setAttribute("startY", StringUtil.isNullOrBlank(startY) ? "0" : startY);
			page.addHtmlElement(printRows);
		}
		return table;
	}

	/**
	 * 打印行定义的起始位置。
	 */
	private static String printRowPos(IContext context, String rowDef) {
		Object define = context.getAttribute("tmpleFile", ContextScope.local);
		if (!(define instanceof ReportDefine)) {
			return null;
		}
		ReportDefine reportDefine = (ReportDefine) define;
		List<ReportSectionDefine> sections = new ArrayList<ReportSectionDefine>(reportDefine.getSections());
		// The current section is inserted at the front so it is searched first; it appears again
		// later in the list. The first section defining rowDef decides, and an attribute of
		// another kind gives null without searching further.
		sections.add(0, sections.get(sectionIndex(context, reportDefine)));
		for (ReportSectionDefine section : sections) {
			if (section.getPrintAttrMan() != null && section.getPrintAttrMan().has(rowDef)) {
				PrintAttributeDefine attr = section.getPrintAttrMan().get(rowDef);
				return attr instanceof PrintRowAttributeDefine ? ((PrintRowAttributeDefine) attr).getPos() : null;
			}
		}
		return null;
	}

	// ---------------------------------- 单元格工具 ----------------------------------

	/**
	 * 单元格的显示文本（已按单位换算）。数据单元格同时设置公式计算的上下文。
	 */
	private static String textOf(DataCell cell, int col, int row, RenderState st, boolean isData) {
		if (cell == null) {
			return "";
		}
		// The converter is set on every call before formatting, so unit conversion always applies
		// to the returned text.
		cell.setNumberConverter(st.converter);
		if (isData) {
			// Only data cells get the formula context with their column and row.
			FormulaDataCell.attachCalculateContext(cell, col, row, st.context);
		}
		String text = cell.getFormatedValue();
		return text == null ? "" : text;
	}

	/**
	 * 数值单元格返回其无格式的值（按显示精度，不能解析时为空串），非数值单元格返回null。
	 */
	private static String numericValue(DataCell cell) {
		Object value = cell.getValue();
		// A multi-value cell counts as numeric only when its pattern is exactly "{0}" and its
		// value is a one-element list; that element is then tested.
		if (cell instanceof MultiDataCell) {
			List<?> values = value instanceof List ? (List<?>) value : null;
			boolean single = "{0}".equals(((MultiDataCell) cell).getPattern()) && values != null && values.size() == 1;
			value = single ? values.get(0) : null;
		}
		// Null, non-numeric, NaN, infinite and text-flagged values all make the cell non-numeric,
		// signalled by null.
		if (value == null || !NumberUtil.isNumber(value) || NumberUtil.isNaN(value) || NumberUtil.isInfinite(value)
				|| cell.isText(value)) {
			return null;
		}
		Object literal = cell.getLiteralValue();
		// The value is numeric, but the literal is unusable, so "" marks a numeric cell with no
		// raw value.
		if (!NumberUtil.isNumber(literal) || NumberUtil.isNaN(literal) || NumberUtil.isInfinite(literal)) {
			return "";
		}
		try {
			// Trailing zeros are removed without scientific notation. For example, 1200.50 gives
			// "1200.5" and 100.00 gives "100".
			return NumberUtil.parseBigDecimal(literal).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * 金额格式为中文大写（moneyFormat 为 chineseNumber）的数值单元格返回大写金额，否则返回null。
	 */
	private static String toChineseMoney(DataCell cell, String val) {
		// Needs a non-blank raw value and moneyFormat equal to "chineseNumber", compared ignoring
		// case.
		if (StringUtil.isNullOrBlank(val) || !"chineseNumber".equalsIgnoreCase(cell.getProperty("moneyFormat"))) {
			return null;
		}
		return MoneyUtil.toChinese(NumberUtil.parseNumber(val));
	}

	private boolean isAccessible(DataCell cell, RenderState st) {
		String accessId = cell.getProperty("access.id");
		// A cell without access.id is always accessible.
		if (StringUtil.isNullOrBlank(accessId)) {
			return true;
		}
		// Results are cached per access id for this render, so the controller is asked at most
		// once per id. Denials and errors are cached too.
		Boolean allowed = st.accessRights.get(accessId);
		if (allowed == null) {
			allowed = Boolean.FALSE;
			// A context that is not also the interact IContext is denied without asking the
			// controller.
			if (st.context instanceof com.dc.bicenter.interact.IContext) {
				try {
					// The controller is fetched lazily, at most once per render.
					if (st.accessController == null) {
						st.accessController = DomainSettingManager.getAccessController();
					}
					String tmpleFileName = (String) st.context.getAttribute("tmpleFileName", ContextScope.local);
					allowed = st.accessController.hasRight(tmpleFileName, accessId,
							(com.dc.bicenter.interact.IContext) st.context);
				} catch (RuntimeException e) {
					LoggerAgent.warn(SerialGridHtmlRender.class, String.format("检查单元格访问权限出错：%s", accessId), e);
				}
			}
			st.accessRights.put(accessId, allowed);
		}
		return allowed;
	}

	private static boolean isDiagonal(DataCell cell) {
		return cell != null && "topLeft2bottomRightLine".equalsIgnoreCase(cell.getProperty("specialStyle"));
	}

	private static void setSpans(HtmlElement e, Slot slot) {
		// Spans of 1 or less add no attribute.
		if (slot.colspan > 1) {
			e.setAttribute("colspan", Integer.toString(slot.colspan));
		}
		if (slot.rowspan > 1) {
			e.setAttribute("rowspan", Integer.toString(slot.rowspan));
		}
	}

	private static void setStyle(HtmlElement e, DataCell cell, boolean hidden, RenderState st) {
		String style = cell == null ? null : cell.getProperty("style");
		// Order: the cell's own style, then border:none for borderless reports, then display:none
		// for hidden columns.
		if (!st.hasBorder) {
			style = joinStyle(style, "border:none;");
		}
		if (hidden) {
			style = joinStyle(style, "display:none;");
		}
		if (!StringUtil.isNullOrBlank(style)) {
			e.setAttribute("style", style);
		}
	}

	/**
	 * 在元素的 style 后追加样式。
	 */
	protected static void appendStyle(HtmlElement e, String style) {
		// Keeps any existing style and appends to it. The Excel renderer uses this to add the text
		// format.
		e.setAttribute("style", joinStyle(e.getAttribute("style"), style));
	}

	private static String joinStyle(String style, String more) {
		if (StringUtil.isNullOrBlank(style)) {
			return more;
		}
		style = style.trim();
		// For example, "color:red" with "display:none;" gives "color:red;display:none;". A blank
		// style yields only the appended part.
		return style.endsWith(";") ? style + more : style + ";" + more;
	}

	private static void copyProperty(DataCell cell, HtmlElement e, String property, String attribute) {
		String value = cell.getProperty(property);
		// An existing attribute is never overwritten, so the first value copied onto an element
		// wins.
		if (!StringUtil.isNullOrBlank(value) && e.getAttribute(attribute) == null) {
			e.setAttribute(attribute, value);
		}
	}

	private static HtmlTableHeader newHeader(String cssClass, String text) {
		HtmlTableHeader th = new HtmlTableHeader();
		th.setAttribute("class", cssClass);
		th.addHtmlElement(newContent(text));
		return th;
	}

	/**
	 * 文本转为HTML内容（转义，保留空格与换行）。
	 */
	private static HtmlContent newContent(String text) {
		HtmlContent content = new HtmlContent();
		content.setContent(HtmlUtil.toHtmlContent(text));
		return content;
	}

	// ---------------------------------- 布局 ----------------------------------

	/**
	 * 一次渲染的公共数据。
	 */
	private static class RenderState {
		/**
		 * Everything here is built once per genHtmlElement call and shared by every cell of that
		 * render.
		 */
		final ReportResultSet resultSet;
		final IContext context;
		final Map<Integer, String> hideCols;
		final INumberConverter converter;
		final boolean hasBorder;
		final int rowHeaderWidth;
		/**
		 * Maps access id to the cached allow/deny result.
		 */
		final Map<String, Boolean> accessRights = new HashMap<String, Boolean>();
		IAccessController accessController;

		RenderState(ReportResultSet resultSet, IContext context, Map<Integer, String> hideCols) {
			this.resultSet = resultSet;
			this.context = context;
			this.hideCols = hideCols;
			this.converter = UnitConverter.getConverter(context);
			// True unless the result set is a FreeReportDefineResultSet with its border turned
			// off.
			this.hasBorder = !(resultSet instanceof FreeReportDefineResultSet)
					|| ((FreeReportDefineResultSet) resultSet).isHasBorder();
			this.rowHeaderWidth = resultSet.getRowHeaderWidth();
		}
	}

	/**
	 * 一行中输出的一个单元格。
	 */
	private static class Slot {
		/**
		 * Index of the leftmost underlying column the cell covers, used for hidden-column checks
		 * and colIdx.
		 */
		int col;
		int colspan;
		int rowspan;
		DataCell cell;
	}

	/**
	 * 逐行排布单元格：跳过被上方单元格跨行占用的列，同一单元格占用的连续列合为一格；
	 * 数据行中 mergeRow 的列，与下方键值（mergeRow 指定偏移列的文本）相同的行合为一格，
	 * 且不超出其左侧合并列的范围。
	 */
	private static class LayoutTracker {
		private final DataCellHolder holder;
		/**
		 * -1 means free from row 0. A value v means rows up to and including v are covered by a
		 * cell from above.
		 */
		private final int[] busyUntil; // 各列被占用到的行
		/**
		 * Records whether the cover came from a mergeRow merge. Later columns use this to cap
		 * their own merges.
		 */
		private final boolean[] mergedCols; // 各列当前是否为合并行的单元格

		LayoutTracker(DataCellHolder holder) {
			this.holder = holder;
			this.busyUntil = new int[holder.getColNum()];
			this.mergedCols = new boolean[holder.getColNum()];
			Arrays.fill(busyUntil, -1);
		}

		List<Slot> layoutRow(int r, boolean allowMerge, RenderState st) {
			List<Slot> slots = new ArrayList<Slot>();
			int rows = holder.getRowNum();
			int cols = holder.getColNum();
			// The merge limit starts at the last row. Merged columns to the left narrow it, so a
			// merge never reaches past the merge on its left.
			int mergeLimit = rows - 1;
			int c = 0;
			while (c < cols) {
				// Covered columns emit nothing; the cells under a span are dropped. For example,
				// if column 0 merged rows 0–2, then in row 1 it is skipped and caps later merges
				// at row 2.
				if (busyUntil[c] >= r) {
					if (mergedCols[c]) {
						mergeLimit = Math.min(mergeLimit, busyUntil[c]);
					}
					c++;
					continue;
				}
				Slot slot = new Slot();
				slot.col = c;
				slot.cell = holder.getCell(c, r);
				slot.colspan = spanOf(slot.cell, "colspan");
				// Without an explicit colspan, the same cell object repeated to the right is
				// merged. The same cell at columns 2, 3 and 4 gives colspan 3.
				if (slot.colspan <= 1 && slot.cell != null) {
					while (c + slot.colspan < cols && holder.getCell(c + slot.colspan, r) == slot.cell) {
						slot.colspan++;
					}
				}
				// Spans are kept between 1 and the remaining columns or rows. For example, colspan
				// "5" at column 3 of 6 becomes 3, and "0" becomes 1.
				slot.colspan = Math.max(1, Math.min(slot.colspan, cols - c));
				slot.rowspan = Math.max(1, Math.min(spanOf(slot.cell, "rowspan"), rows - r));

				// Row merging applies only to data rows, and only to cells that have mergeRow and
				// no explicit rowspan.
				boolean merge = allowMerge && slot.rowspan == 1 && isMergeRow(slot.cell);
				if (merge) {
					int end = r;
					while (end < mergeLimit && sameMergeKey(c, r, end + 1, st)) {
						end++;
					}
					slot.rowspan = end - r + 1;
					// Narrowing the limit here keeps the merges in columns further right within
					// this merge.
					mergeLimit = Math.min(mergeLimit, end);
				}
				for (int k = c; k < c + slot.colspan; k++) {
					busyUntil[k] = r + slot.rowspan - 1;
					// Every covered column is marked busy through the last row of the span.
					mergedCols[k] = merge;
				}
				slots.add(slot);
				c += slot.colspan;
			}
			return slots;
		}

		private boolean sameMergeKey(int col, int row, int nextRow, RenderState st) {
			DataCell next = holder.getCell(col, nextRow);
			// The lower cell must itself carry mergeRow and no explicit rowspan; its mergeRow
			// value chooses the key column.
			if (!isMergeRow(next) || spanOf(next, "rowspan") > 1) {
				return false;
			}
			int keyCol = col;
			try {
				// The value is a column offset: mergeRow "-1" at column 3 compares column 2. A
				// blank or non-numeric value compares the cell's own column.
				keyCol = col + Integer.parseInt(next.getProperty("mergeRow").trim());
			} catch (NumberFormatException e) {
				// 按本列的值合并
			}
			// An offset pointing outside the holder falls back to the cell's own column.
			if (keyCol < 0 || keyCol >= holder.getColNum()) {
				keyCol = col;
			}
			// Keys are the formatted texts, with conversion and formula context applied. Null
			// cells give "", so two empty key cells count as equal.
			String key = textOf(holder.getCell(keyCol, row), keyCol, row, st, true);
			return key.equals(textOf(holder.getCell(keyCol, nextRow), keyCol, nextRow, st, true));
		}

		private static boolean isMergeRow(DataCell cell) {
			return cell != null && cell.getProperty("mergeRow") != null;
		}

		private static int spanOf(DataCell cell, String property) {
			if (cell == null) {
				return 1;
			}
			String span = cell.getProperty(property);
			try {
				// Blank or non-numeric values give 1. Zero or negative numbers are returned as
				// they are and clamped by layoutRow.
				return StringUtil.isNullOrBlank(span) ? 1 : Integer.parseInt(span.trim());
			} catch (NumberFormatException e) {
				return 1;
			}
		}
	}
}
