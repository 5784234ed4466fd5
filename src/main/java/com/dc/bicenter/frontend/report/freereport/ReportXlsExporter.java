/*
 * Turns a rendered report into one XML spreadsheet workbook string and hands it back as the export
 * result. genHtml pulls the report definition and parameters from the context, then asks loadData
 * for page 0, 1, 2 and so on until it returns null. Each page's rows, then the last section's
 * bottom headers and footer blocks, go through writeRow. writeRow uses a per-column merges array
 * to track cells still covered by row spans from rows above. The styles that buildStyles emits are
 * the ones writeRow refers to by ID.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlTable;
import com.dc.bicenter.frontend.web.html.HtmlTableRow;
import com.dc.bicenter.frontend.web.servlet.export.ExportException;
import com.dc.bicenter.util.NumberUtil;

import java.awt.Font;

import javax.servlet.ServletContext;

public class ReportXlsExporter extends ReportExporter {

	public ReportXlsExporter(IContext context) {
		super(context);
	}

	@Override
	public String exportHtml(ServletContext servletContext) throws ExportException {
		// BicenterException is rethrown as is, so callers see the report's own error type. Any
		// other exception is wrapped in one.
		try  {
			return StringUtil.toWindowFormat(genHtml());

		} catch(Exception ex) {
			if(ex instanceof BicenterException)
				throw (BicenterException)ex;
			throw new BicenterException(ex);

		}
	}

	@Override
	protected HtmlTable loadData(ReportDefine tmpleFile, int pageIndex) {
		// The renderer is expected to read the current page number from the local "page"
		// attribute, so it is set before rendering.
		this.context.setAttribute("page", IContext.ContextScope.local, Integer.toString(pageIndex));
		try {
			ReportHtmlRender render = new ReportHtmlRender();

			// Page 0 is rendered with the first three flags on and the rest with all flags off, so
			// content tied to those flags comes out once.
			if(pageIndex == 0 )
				return (HtmlTable) render.renderHtml(tmpleFile, context, true, true, true, false, false);
			else {
				HtmlTable htmlTable = (HtmlTable) render.renderHtml(tmpleFile, context, false, false, false, false, false);
				// With no page navigation there is only page 0, so asking for a later page throws
				// here. The general catch below then turns that into null.
				if(render.getPageNaviHtml() == null && pageIndex > 0)
					throw new BicenterException("the report has only one page indexed 0!");

				return htmlTable;
			}
		} catch (NomoreDataPageException ex) {
			LoggerAgent.debug(ReportExporter.class, "已读到最后一页！");
		} catch (Exception ex) {
			LoggerAgent.error(ReportExporter.class, "", ex);
		} 
		// Null is the end signal for the page loop in genHtml. It comes back after the last page
		// (NomoreDataPageException) and after any other failure.
		return null;
	}

	@Override
	protected String genHtml() {
		ReportDefine tmpleFile = (ReportDefine) context.getAttribute("tmpleFile", IContext.ContextScope.local);
		ParametersHolder globleParams = (ParametersHolder) context.getAttribute("globleParams", IContext.ContextScope.local);
		// The grid width of the first section is taken as the sheet's column count. It sizes
		// merges, places the last header/footer cell and sets the title merge width.
		int size = tmpleFile.getSections().get(0).getGridWidth(globleParams);

		int pageNumber = 0;

		HtmlTable htmlTable = loadData(tmpleFile, pageNumber++);

		String xmlHeader = "<?xml version=\"1.0\"?>\r\n<?mso-application progid=\"Excel.Sheet\"?>\r\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:html=\"http://www.w3.org/TR/REC-html40\"> \r\n";
		xmlHeader += "<DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\">\r\n <Author> Bicenter </Author>\r\n <LastAuthor> Example Org </LastAuthor>\r\n <Created>2012-11-11T02:27:19Z</Created>\r\n <Version>12.00</Version>\r\n</DocumentProperties>\r\n";
		String xmlFooter = "</Workbook>";
		StringBuilder sbXls = new StringBuilder();

		sbXls.append(xmlHeader);

		sbXls.append(buildStyles());

		sbXls.append("<Worksheet ss:Name=\"Sheet1\">\r\n");
		sbXls.append("<Table ss:DefaultColumnWidth=\"100\">\r\n");

		// merges[c] holds the last 0-based sheet row that a row span from above still covers in
		// column c+1. -1 means the column is free.
		int[] merges = new int[size];
		for(int i=0; i<merges.length; i++)
			merges[i] = -1;
		// This is the running 0-based count of rows written. writeRow returns 1 for a written row
		// and 0 for a skipped one, so blank rows leave no gaps.
		int spansDownRows = 0;

		while(null != htmlTable) {
			HtmlElement[] headers = htmlTable.getElements();
			for(HtmlElement header : headers ) {
				// Top-level elements that wrap a nested table have that table's rows written with
				// the table as parent, so its CSS class picks the style. Other elements are
				// written as rows with no parent, which gives the title style.
				HtmlTable subTbl = findNestedTable(header);
				if(subTbl != null) {
					HtmlElement[] rows = subTbl.getElements();
					for(HtmlElement row : rows)
						spansDownRows += writeRow(subTbl, (HtmlTableRow)row, sbXls, spansDownRows, size, merges);
				} else 
					spansDownRows += writeRow(null, (HtmlTableRow)header, sbXls, spansDownRows, size, merges);
			}

			// 读下一页数据
			htmlTable = loadData(tmpleFile, pageNumber++);
		} 

		// Bottom headers and footer lines come only from the last section. They are appended once,
		// after all data pages.
		ReportSectionDefine sectionFile = tmpleFile.getSections().get(tmpleFile.getSections().size() - 1);
		ReportHtmlRender render = new ReportHtmlRender();

		if(sectionFile.bottomHeaders.size() > 0) {
			Font font = tmpleFile.getDefaultFont("gridFooter");
			HtmlElement html = render.getHtml(sectionFile.bottomHeaders, font, context);
			// The "gridFooter" class makes isHeaderOrFooter true for these rows, so they use the
			// spread-out header/footer layout in writeRow.
			html.setAttribute("class", "gridFooter");

			HtmlElement[] rows = html.getElements();
			for(HtmlElement row : rows) 
				spansDownRows += writeRow((HtmlTable)html, (HtmlTableRow)row, sbXls, spansDownRows, size, merges);
		}

		if(sectionFile.footerLines.size() > 0) {
			for(ReportSectionDefine.SectionFooterBlock sectionFooter : sectionFile.footerLines) {

				HtmlElement html = render.genHtml(sectionFooter, tmpleFile.getDefaultFont("sectionFooter"), context);
				html.setAttribute("class", "sectionFooter");

				HtmlElement[] rows = html.getElements();
				for(HtmlElement row : rows) 
					spansDownRows += writeRow((HtmlTable)html, (HtmlTableRow)row, sbXls, spansDownRows, size, merges);
			}
		}

		sbXls.append("</Table>\r\n");
		sbXls.append("</Worksheet>\r\n");
		sbXls.append(xmlFooter);

		return sbXls.toString();
	}

	private String buildStyles() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Styles>\r\n");

		sb.append("<Style ss:ID=\"Default\" ss:Name=\"Normal\">\r\n");

		sb.append("<Alignment ss:Vertical=\"Center\"/>\r\n");
		sb.append("<Borders />\r\n");
		// The default style shows numbers with thousands separators and two decimals. gridcellint
		// below overrides this with a whole-number format.
		sb.append("<NumberFormat ss:Format=\"#,##0.00_ \"/>\r\n");
		sb.append("<Interior/>\r\n");

		sb.append("</Style>\r\n");

		sb.append( buildTitleStyle() );
		sb.append( buildColHeaderStyle() );

		sb.append( buildGridCellStyle("gridcell") );
		sb.append( buildGridCellIntStyle("gridcellint") );

		sb.append("</Styles>\r\n");
		return sb.toString();
	}

	private String buildGridCellIntStyle(String id) {
		StringBuilder sb = new StringBuilder();
		sb.append("<Style ss:ID=\"gridcellint\" >\r\n");
		sb.append(buildBorders());
		sb.append("<NumberFormat ss:Format=\"0_ \"/>\r\n");
		sb.append("</Style>\r\n");
		return sb.toString();
	}

	private String buildGridCellStyle(String id) {
		StringBuilder sb = new StringBuilder();
		sb.append("<Style ss:ID=\"gridcell\" >\r\n");
		sb.append(buildBorders());
		sb.append("</Style>\r\n");
		return sb.toString();
	}

	private String buildColHeaderStyle() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Style ss:ID=\"colheader\" >\r\n");
		sb.append(buildAlignment("Center", "Center"));
		sb.append("<Font ss:Bold=\"1\"/>");
		sb.append(buildBorders());
		sb.append("</Style>\r\n");
		return sb.toString();
	}

	private String buildTitleStyle() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Style ss:ID=\"title\" >\r\n");
		sb.append(buildAlignment("Center", "Center"));
		sb.append(buildTitleFont());
		sb.append("</Style>\r\n");
		return sb.toString();
	}

	private String buildAlignment(String horizontal, String vertical) {
		return String.format("<Alignment ss:Horizontal=\"%s\" ss:Vertical=\"%s\"/>", horizontal, vertical);
	}

	private String buildTitleFont() {
		return "<Font ss:Size=\"16\" ss:Bold=\"1\"/>";
	}

	private String buildBorders() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Borders>");
		sb.append("<Border ss:Position=\"Bottom\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\r\n");
		sb.append("<Border ss:Position=\"Left\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\r\n");
		sb.append("<Border ss:Position=\"Right\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\r\n");
		sb.append("<Border ss:Position=\"Top\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\r\n");
		sb.append("</Borders>\r\n");
		return sb.toString();
	}

	// 沿第一个子元素向下查找嵌套的表格
	private HtmlTable findNestedTable(HtmlElement row) {
		// Only the first child is followed at each level. A table in a later child is not found.
		HtmlElement[] cols = row.getElements();
		if(cols.length > 0) {
			HtmlElement col = cols[0];
			if(col instanceof HtmlTable)
				return (HtmlTable)col;
			return findNestedTable(col);
		}
		return null;
	}

	private String extractCellText(HtmlElement cell) {
		if(cell instanceof HtmlContent) {
			HtmlContent htmlContent = (HtmlContent)cell;
			// Tags and "&nbsp;" are stripped from raw content. For any other element, the first
			// non-blank text found depth-first wins, and "" means none was found.
			return htmlContent.getContent().replaceAll("<[^>]+>", "").replace("&nbsp;", "");
		}

		HtmlElement[] elements = cell.getElements();
		for(HtmlElement el : elements) {
			String s = extractCellText(el);
			if(!StringUtil.isNullOrBlank(s)) {
				return s;
			}
		}

		return "";
	}

	private String getCssClass(HtmlElement html) {
		String css = html.getAttribute("class");
		if(css == null)
			css = "";
		return css;
	}

	private boolean isHeaderOrFooter(HtmlElement html) {
		if(html == null)
			return false;
		else
			return getCssClass(html).toLowerCase().indexOf("gridheader") >= 0 || 
					getCssClass(html).toLowerCase().indexOf("gridfooter") >=0;
	}

	private int writeRow(HtmlTable parentTbl, HtmlTableRow row, StringBuilder sb, int currentRow, int size, int[] merges) {
		int cols = row.getElements().length;

		// Rows with no cells, or one blank cell, return 0 and write nothing, so the next row
		// reuses the same sheet row index.
		if(cols <= 0) 
			return 0;
		else if(cols == 1) {
			if(StringUtil.isNullOrBlank(extractCellText(row.getElements()[0])))
				return 0;
		}

		// ss:Index is 1-based, so currentRow 0 becomes row 1.
		sb.append(String.format("<Row ss:Index=\"%d\">\r\n", currentRow + 1));

		String dataType, styleId = getTableStyleId(parentTbl);
		if(isHeaderOrFooter(parentTbl)) {
			if(cols == 1) {
				sb.append(String.format("<Cell ss:Index=\"%d\" %s><Data ss:Type=\"%s\">%s", 1, "", "String", extractCellText(row.getElements()[0])));
				sb.append("</Data></Cell>\r\n");
			} else if(cols == 2) {
				sb.append(String.format("<Cell ss:Index=\"%d\" %s><Data ss:Type=\"%s\">%s", 1, "", "String", extractCellText(row.getElements()[0])));
				sb.append("</Data></Cell>\r\n");
				sb.append(String.format("<Cell ss:Index=\"%d\" %s><Data ss:Type=\"%s\">%s", size, "", "String", extractCellText(row.getElements()[1])));
				sb.append("</Data></Cell>\r\n");
			} else if(cols > 2) {
				int cells = 1;
				// Cells after the first are spaced size/(cols-1) columns apart, and the last is
				// pinned to column size. Example: size 10 and 4 cells give columns 1, 4, 7 and 10.
				int padding = size / (cols - 1);
				if(padding < 1)
					padding = 1;
				for(HtmlElement hecell : row.getElements()) {
					if(hecell == row.getElements()[cols - 1])
						sb.append(String.format("<Cell ss:Index=\"%d\" %s><Data ss:Type=\"%s\">%s", size, "", "String", extractCellText(hecell)));
					else
						sb.append(String.format("<Cell ss:Index=\"%d\" %s><Data ss:Type=\"%s\">%s", cells, "", "String", extractCellText(hecell)));

					sb.append("</Data></Cell>\r\n");
					cells += padding;
				}
			}

		} else {
			int cells = 1, offset = 0, across = 0, down = 0;

			for(HtmlElement hecell : row.getElements()) {
				across = getColSpan(hecell);
				down = getRowSpan(hecell);

				offset = 0;
				// Starting at the current column, each column in a row that a span from above
				// still covers is skipped. Example: a rowspan=3 cell in column 1 at row 0 sets
				// merges[0]=2, so rows 1 and 2 begin at column 2.
				for(int j = cells - 1; j < merges.length; j++) {
					if(currentRow <= merges[j])
						offset++;					
					else
						break;
				}

				cells += offset;

				if(down > 1) {
					// A row span marks every column its colspan covers as taken through row
					// currentRow+down-1. colspan is 0 when absent, so only the first column is
					// marked then.
					merges[cells - 1] = currentRow + down - 1;
					for(int j = 1; j < across; j++)
						merges[cells - 1 + j] = currentRow + down - 1;
				}

				String css = hecell.getAttribute("class");
				if(css != null && (css.indexOf("col") >= 0 || css.indexOf("topleft") >= 0))
					styleId = "ss:StyleID=\"colheader\"";

				String style = hecell.getAttribute("style");
				// Hidden cells take no column and produce no output. They still register any row
				// span above, though.
				if(style != null && style.matches("[^>]*display\\s*:\\s*none[^>]*"))
					continue;

				dataType = getCellDataType(hecell);
				String txt = extractCellText(hecell);

				if("Number".equalsIgnoreCase(dataType) && !StringUtil.isNullOrBlank(txt)) {
					String val = hecell.getAttribute("val");
					// A "|" in val makes the cell text, not a number. Otherwise, display text that
					// is not numeric or has a thousands separator is replaced by val. Example:
					// "1,234.50" with val "1234.5" writes 1234.5 with the gridcell style.
					if(val.indexOf("|") >= 0)
						dataType = "String";
					else {
						// 带千分位的显示值不能作 Number 数据
						if(!NumberUtil.isNumber(txt) || txt.indexOf(",") >= 0)
							txt = val;
						if(txt.indexOf(".") < 0)
							styleId = "ss:StyleID=\"gridcellint\"";
						else
							styleId = "ss:StyleID=\"gridcell\"";
					}
				}

				// cells is advanced after writing, and the colspan extra below moves it past the
				// merged columns.
				sb.append(String.format("<Cell ss:Index=\"%d\" %s %s><Data ss:Type=\"%s\">%s", cells++, styleId, getMergeAttributes(hecell, size), dataType, txt));

				sb.append("</Data></Cell>\r\n");

				if(across > 1)
					cells += across - 1;
			}
		}

		sb.append("</Row>\r\n");

		return 1;
	}

	private String getTableStyleId(HtmlTable parentTbl) {
		// A null parent means the row came straight from the top-level table, so it gets the title
		// style.
		if(parentTbl == null)
			return "ss:StyleID=\"title\"";

		String cssCls = getCssClass(parentTbl).toLowerCase();
		if(cssCls.indexOf("regulartable") >= 0)
			return "ss:StyleID=\"gridcell\"";
		else if(cssCls.indexOf("title") >= 0)
			return "ss:StyleID=\"title\"";
		return "";
	}

	private String getCellDataType(HtmlElement hecell) {
		String type = hecell.getAttribute("class");
		String dataType;

		// "txt" anywhere in the class wins. Otherwise, Number needs "n" as a whole space-separated
		// class token plus a non-blank val.
		if(type != null && type.indexOf("txt") >= 0)
			dataType = "String";
		else if(type != null && type.matches("^n\\s.*|.*\\sn$|.*\\sn\\s.*|^n$") && !StringUtil.isNullOrBlank(hecell.getAttribute("val"))) {
			String txt = extractCellText(hecell);
			// Digit-only text of 15 or more characters stays String. Example: a 15-digit code is
			// written as text, while "12345" is a Number.
			if(txt.indexOf(".") >= 0 || txt.indexOf(",") >= 0)
				dataType = "Number";
			else if(txt.length() < 15)
				dataType = "Number";
			else
				dataType = "String";
		} else
			dataType = "String";

		return dataType;
	}

	private int getColSpan(HtmlElement cell) {
		// Returns 0, not 1, when the attribute is missing or blank. Callers only act on values
		// above 1. A non-numeric value throws NumberFormatException.
		int across = 0;
		String ma = cell.getAttribute("colspan");
		if(!StringUtil.isNullOrBlank(ma))
			across = Integer.parseInt(ma);
		return across;
	}

	private int getRowSpan(HtmlElement cell) {
		int across = 0;
		String ma = cell.getAttribute("rowspan");
		if(!StringUtil.isNullOrBlank(ma))
			across = Integer.parseInt(ma);
		return across;
	}

	private String getMergeAttributes(HtmlElement hecell, int size) {
		String css = hecell.getAttribute("class");		
		// A cell whose class contains "title" is merged across the full sheet width, whatever its
		// own colspan. Example: size 8 gives MergeAcross="7".
		if(css != null && css.indexOf("title") >= 0)
			return String.format("ss:MergeAcross=\"%d\" ", size - 1);

		StringBuilder mergeAttr = new StringBuilder();

		int across = getColSpan(hecell);
		if(across > 1)
			mergeAttr.append(String.format("ss:MergeAcross=\"%d\" ", across - 1));

		int down = getRowSpan(hecell);
		if(down > 1)
			mergeAttr.append(String.format("ss:MergeDown=\"%d\" ", down - 1));
		return mergeAttr.toString();
	}
}
