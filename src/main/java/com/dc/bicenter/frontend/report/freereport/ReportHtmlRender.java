/*
 * Builds the HTML for a free-form report. It stacks title lines, per-section header lines, the
 * data grid, per-section footer lines and an optional page-navigation bar as rows of one outer
 * table. Each row holds a single centred cell. renderHtml drives the work: it turns the requested
 * page into a section and page, asks FreeReportResultSetManager for that page's result set, and
 * has the SerialGridHtmlRender draw the grid. It may then split the grid into print pages by break
 * rows or by line ranges. The last page, navigator, status text and original values are kept in
 * instance fields for the getters to read once renderHtml returns. queryCellContent fills
 * SQL-backed placeholders through a static cache that every renderer instance shares.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.IContext.ContextScope;
import com.dc.bicenter.frontend.report.IReportRender;
import com.dc.bicenter.frontend.report.QueryTemplate;
import com.dc.bicenter.frontend.report.ReportBase;
import com.dc.bicenter.frontend.report.result.PageNavigator;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.web.grid.SerialGridHtmlRender;
import com.dc.bicenter.frontend.web.grid.StaticSerialGridHtmlRender;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlLink;
import com.dc.bicenter.frontend.web.html.HtmlTable;
import com.dc.bicenter.frontend.web.html.HtmlTableCell;
import com.dc.bicenter.frontend.web.html.HtmlTableHeader;
import com.dc.bicenter.frontend.web.html.HtmlTableRow;
import com.dc.bicenter.util.DateUtil;

import java.awt.Font;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapHandler;

/**
 * 将报表排版定义和数据生成HTML的渲染器
 */
public class ReportHtmlRender implements IReportRender {
	// 在生成section页眉页脚时用到的缓存，因为它们的取数汇总查询SQL是带参数的.key是定义文件路径+参数值+单元格内容拼接的字符串，value是页眉页脚生成后的字符串。
	private static final LRULinkedHashMap<String, String> queryCache = new LRULinkedHashMap<String, String>(100);
	/**
	 * Draws the grid body from a ReportResultSet. It can be replaced through setGridRender before
	 * rendering; renderHtml sets its serial-column and serial-row flags on each pass.
	 */
	private SerialGridHtmlRender gridRender = new StaticSerialGridHtmlRender();

	/**
	 * Set by buildPageNavi when a navigation row is produced and reset to null otherwise, so it
	 * reflects only the latest renderHtml call.
	 */
	private HtmlElement pageNaviHtml;
	/**
	 * Replaced by each buildPageNavi call; it keeps the prior value when no navigation row is
	 * built.
	 */
	private PageNavigator pageNavigator;
	/**
	 * Written only when a data time is shown, so it can hold text from an earlier render.
	 */
	private String statusMsg;
	/**
	 * Overwritten for each section rendered in the renderHtml loop, so it ends with the manager's
	 * values as of the last rendered section.
	 */
	private Map<String, List<Map<String, String>>> originalVals;

	// 为true时不读取页眉页脚汇总查询的缓存，每次重新查询
	private boolean clearHeaderFooterQueryCache = false;

	public void setGridRender(SerialGridHtmlRender gridRender) {
		this.gridRender = gridRender;
	}

	public void setCleareHeaderFooterQueryCache(boolean cleareHeaderFooterQueryCache) {
		this.clearHeaderFooterQueryCache = cleareHeaderFooterQueryCache;
	}

	public PageNavigator getPageNavigator() {
		return pageNavigator;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public HtmlElement getPageNaviHtml() {
		return pageNaviHtml;
	}

	public Map<String, List<Map<String, String>>> getOriginalVals() {
		return originalVals;
	}

	/**
	 * 返回渲染结果的HTML字符串。
	 */
	@SuppressWarnings("unchecked")
	public <T> T render(ReportBase tmple, IContext context) {
		// The cast to T is unchecked: the value is always a String, so a caller binding T to any
		// other type fails where the result is assigned.
		return (T) renderHtml(tmple, context).toString();
	}

	public HtmlElement renderHtml(ReportBase tmple, IContext context) {
		// The full page: title, section headers, column headers, footers and navigator all
		// enabled.
		return renderHtml(tmple, context, true, true, true, true, true);
	}

	public Map<String, String> getBigStrs() {
		return gridRender.getBigStrs();
	}

	/**
	 * Column widths for every section's grid come from here; a report with no sections makes
	 * get(0) throw.
	 */
	private ReportSectionDefine firstSection(ReportDefine tmple) {
		return tmple.getSections().get(0);
	}

	/**
	 * 根据模板和查询结果集，生成HTML内容。
	 */
	public HtmlElement renderHtml(ReportBase base, IContext context, boolean withTitle, boolean withHeaders,
			boolean withColumnHeaders, boolean withFooters, boolean withNavi) {

		// Both parameter sets come from context attributes and are reused by the cache key and the
		// SQL placeholders.
		Map<String, String> locatorParams = getLocatorParams(context);
		ParametersHolder globalParams = getGlobalParams(context);
		ReportDefine tmple = (ReportDefine) base;
		HtmlTable mainTbl = new HtmlTable();
		mainTbl.setAttribute("width", "100%");

		TimestampedValue rsv = null;
		List<HtmlTableRow> headerRows = null;
		List<HtmlTableRow> footerRows = null;
		HtmlElement page = null;

		if (withTitle) {
			if (tmple.getTitleArea() != null) {
				if (tmple.getTitleArea().size() > 0) {
					int lineNo = 0;
					// A title block that yields a title cell becomes one styled row; any other
					// block is laid out like a section header line.
					for (ReportSectionDefine.SectionFooterBlock block : tmple.getTitleArea()) {
						HtmlElement e = block.findTitleCell();
						if (e == null) {
							HtmlTableRow r = new HtmlTableRow();
							HtmlTableCell c = new HtmlTableCell();
							c.setAttribute("style", "text-align:center;");
							r.addHtmlElement(c);
							e = genHtml(block, tmple.getDefaultFont("sectionHeader"), context);
							e.setAttribute("class", "sectionHeader");
							e.setAttribute("id", String.format("titleAreaLine%d", lineNo++));
							c.addHtmlElement(e);
							mainTbl.addHtmlElement(r);
							continue;
						}

						// The title cell's first child is taken as its raw text, and the
						// expression in it is evaluated against the context.
						ExpressionString exps = ExpressionString.parse(((HtmlContent) e.getElements()[0]).getContent());
						String cellContent = exps.getText(context, true);

						HtmlTableCell cell = new HtmlTableCell();
						HtmlTableRow row = new HtmlTableRow();
						if (!StringUtil.isNullOrBlank(e.getAttribute("style")))
							cell.setAttribute("style", e.getAttribute("style"));
						cell.addHtmlElement(newTextContent(cellContent));
						row.addHtmlElement(cell);
						String attrClass = e.getAttribute("class");
						cell.setAttribute("class", attrClass);

						Font f;
						// Class "title" (any case) picks the title font; every other class falls
						// back to the subtitle font.
						if (attrClass.equalsIgnoreCase("title")) {
							f = tmple.getDefaultFont("title");
						} else {
							f = tmple.getDefaultFont("subtitle");
						}
						cell.setAttribute("defFamily", f.getFamily());
						cell.setAttribute("defFontSize", Integer.toString(f.getSize()));
						mainTbl.addHtmlElement(row);
					}
				}
			}
			// 标题区后追加两个空行
			mainTbl.addHtmlElement(new HtmlTableRow());
			// These two spacer rows are added whenever withTitle is true, even when the report has
			// no title area.
			mainTbl.addHtmlElement(new HtmlTableRow());
		}
		String reportPath = getReportPath(tmple);
		// Results are tracked per report path and locator values, with one slot per section.
		FreeReportResultSetManager resultSetGenerator = new FreeReportResultSetManager(reportPath, locatorParams,
				tmple.getSections().size());
		// In "all" mode cursorPage is a page count across the whole report; otherwise it is a page
		// within sectionNo.
		int cursorPage = getPageIndex(context);
		int sectionNo = getSectionIndex(context);

		// -1表示输出全部部分
		if (sectionNo < 0) {
			// Walks the sections to map the report-wide page onto a section and local page.
			// sectionNo is still -1 inside the loop, so each pass subtracts ipages - 1. Example:
			// totals 3 and 4, page 5: section 0 gives 5 - 2 = 3; section 1 has 3 <= 4, so the
			// result is section 1, page 3.
			if (tmple.getSections().size() > 1) {
				// 标示现在输出第几个部分
				for (int i = 0; i < tmple.getSections().size(); i++) {
					int ipages = resultSetGenerator.getTotalPage(i);
					// An unknown total (negative) stops the walk at the previous section's last
					// page. For the first section cursorPage stays negative.
					if (ipages < 0) {
						// 还没有计算过完整分页，只能随便定一个
						sectionNo = i;
						if (sectionNo > 0) {
							sectionNo = sectionNo - 1; // 取上一部分末尾
							cursorPage = resultSetGenerator.getTotalPage(sectionNo) - 1; // 上一部分末尾页
						} else {
							cursorPage = resultSetGenerator.getTotalPage(sectionNo) - 1; // 第一部分最后一页
							if (cursorPage < 0) {
								cursorPage--;
							}
						}
						break;
					}
					if (cursorPage - ipages <= 0) {
						sectionNo = i;
						break;
					}
					cursorPage -= ipages + sectionNo;

				}
				// The requested page lies past every known total, so the last page of the last
				// section is shown.
				if (sectionNo < 0) {
					// 页码超出总页数，取最后一部分的末页
					sectionNo = tmple.getSections().size() - 1;
					cursorPage = resultSetGenerator.getTotalPage(sectionNo) - 1;
				}
			} else {
				sectionNo = 0;
			}
		}

		ReportSectionDefine section = tmple.getSections().get(sectionNo);
		// Each pass renders one section. When that section's last page is reached and another
		// section follows, the next section starts at page 0 in the same outer table, so one call
		// can emit several sections.
		while (true) {
			if (withHeaders) {
				if (section.bodyLines.size() > 0) {
					int lineNo = 0;
					for (ReportSectionDefine.SectionFooterBlock block : section.bodyLines) {
						HtmlTableRow r = new HtmlTableRow();
						HtmlTableCell c = new HtmlTableCell();
						c.setAttribute("style", "text-align:center;");
						r.addHtmlElement(c);
						HtmlElement e = genHtml(block, tmple.getDefaultFont("sectionHeader"), context);
						e.setAttribute("class", "sectionHeader");
						e.setAttribute("id", String.format("sectionHeader%dLine%d", sectionNo, lineNo++));
						c.addHtmlElement(e);
						mainTbl.addHtmlElement(r);
					}
				}
				if (section.topHeaders.size() > 0) {
					HtmlTableRow r = new HtmlTableRow();
					HtmlTableCell c = new HtmlTableCell();
					r.addHtmlElement(c);
					c.setAttribute("style", "text-align:center;");
					Font f = tmple.getDefaultFont("gridHeader");
					HtmlElement e = getHtml(section.topHeaders, f, context);
					e.setAttribute("class", "gridHeader");
					e.setAttribute("id", String.format("gridHeader%d", sectionNo));
					c.addHtmlElement(e);
					mainTbl.addHtmlElement(r);
				}
			}
			// ********************************************生成报表******************************

			FreeReportDefineResultSet rsSection = (FreeReportDefineResultSet) section.getResultSet(context);
			if (rsSection != null) {
				originalVals = resultSetGenerator.getOriginalVals(); // 原始数据

				// The timestamp on this value supplies the data time shown for realtime reports.
				rsv = resultSetGenerator.getReport(sectionNo, cursorPage, tmple, context);
				ReportResultSet resultSet = (ReportResultSet) rsv.getValue();
				HtmlTableRow r = new HtmlTableRow();
				HtmlTableCell c = new HtmlTableCell();
				r.addHtmlElement(c);
				// Published in local scope so the grid renderer and later expressions can read the
				// current result set.
				context.setAttribute("resultSet", ContextScope.local, resultSet);

				gridRender.setSerialCol(tmple.getSections().get(sectionNo).hasColSerialNo());
				gridRender.setSerialRow(tmple.getSections().get(sectionNo).hasRowSerialNo());
				if (gridRender.isSerialRow()) {
					// The first serial number of this page: with a page size of 50 on page 2,
					// numbering starts from 100.
					context.setAttribute("startRowIdx", ContextScope.local, tmple.getPageSize() * cursorPage);
				}

				HtmlElement e = genGridHtml(tmple, sectionNo, resultSet, context);
				if (!withColumnHeaders) {
					// genGridHtml's element is cast to HtmlTable here, so a grid renderer that
					// returns another element type fails at this point.
					removeColumnHeaders((HtmlTable) e);
				}
				// 处理分页
				HtmlTable page_container = paginateTable(e, resultSet, tmple);
				if (page_container == null) {
					c.addHtmlElement(e);
				} else {
					c.addHtmlElement(page_container);
				}

				c.setAttribute("style", "text-align:center;");

				mainTbl.addHtmlElement(r);
				// 该节已处理完毕时，移除其生成器。
				if (resultSetGenerator.isFinished(sectionNo))
					resultSetGenerator.removeGenerator(sectionNo);

				if (withFooters) {
					if (section.bottomHeaders.size() > 0) {
						r = new HtmlTableRow();
						c = new HtmlTableCell();
						c.setAttribute("style", "text-align:center;");
						r.addHtmlElement(c);
						Font f = tmple.getDefaultFont("gridFooter");
						e = getHtml(section.bottomHeaders, f, context);
						e.setAttribute("class", "gridFooter");
						e.setAttribute("id", String.format("gridFooter%d", sectionNo));
						c.addHtmlElement(e);
						mainTbl.addHtmlElement(r);
					}
					if (section.footerLines.size() > 0) {
						int lineNo = 0;
						for (ReportSectionDefine.SectionFooterBlock block : section.footerLines) {
							r = new HtmlTableRow();
							c = new HtmlTableCell();
							c.setAttribute("style", "text-align:center;");
							r.addHtmlElement(c);
							e = genHtml(block, tmple.getDefaultFont("sectionFooter"), context);
							e.setAttribute("class", "sectionFooter");
							e.setAttribute("id", String.format("sectionFooter%dLine%d", sectionNo, lineNo++));
							c.addHtmlElement(e);
							mainTbl.addHtmlElement(r);
						}
					}
				}
			}

			// 一节处理完毕
			if (isLastPageOfSection(resultSetGenerator, sectionNo)) {
				if (sectionNo < tmple.getSections().size() - 1) {
					sectionNo++;
					cursorPage = 0;
					section = tmple.getSections().get(sectionNo);
					continue;
				}
			}
			break;
		}
		// 增加分页控件
		if ((withNavi && resultSetGenerator.isMultiPage(sectionNo))
				|| (tmple.isRealtimeReport() && rsv.getTime() != null)) {
			HtmlTableRow r = new HtmlTableRow();
			HtmlTableCell c = new HtmlTableCell();
			pageNaviHtml = buildPageNavi(resultSetGenerator, sectionNo, cursorPage, context, tmple.isRealtimeReport()
					? rsv.getTime() : null);
			// 导出（withNavi=false）只留空行，不带翻页控件
			if (withNavi)
				c.addHtmlElement(pageNaviHtml);
			r.addHtmlElement(c);
			mainTbl.addHtmlElement(r);
		} else {
			pageNaviHtml = null;
		}

		// These attributes record which section and page ended up rendered after any chaining,
		// together with the default grid font.
		mainTbl.setAttribute("maxSectionIdx", Integer.toString(sectionNo));
		mainTbl.setAttribute("curPageIdx", Integer.toString(cursorPage));
		Font f = tmple.getDefaultFont("gridContent");
		mainTbl.setAttribute("defFamily", f.getFamily());
		mainTbl.setAttribute("defFontSize", Integer.toString(f.getSize()));
		return mainTbl;
	}

	/**
	 * Blank gives 0, "all" (any case) gives -1 for whole-report paging, and any unparseable value
	 * also falls back to 0.
	 */
	private int getSectionIndex(IContext context) {
		try {
			String sectionNo = (String) context.getAttribute("section", ContextScope.local);
			if (StringUtil.isNullOrBlank(sectionNo)) {
				return 0;
			}
			if (sectionNo.equalsIgnoreCase("all")) {
				return -1;
			}
			return Integer.parseInt(sectionNo);
		} catch (Exception ex) {
		}
		return 0;
	}

	private String getReportPath(ReportBase tmple) {

		// The title is the key only for non-ReportDefine bases; definition ids get backslashes
		// turned into slashes so one file maps to one key.
		String filePath = tmple.getTitle();

		if (tmple instanceof ReportDefine) {
			filePath = ((ReportDefine) tmple).getDefFileId();
			filePath = filePath.replace("\\", "/");
		}
		return filePath;
	}

	private int getPageIndex(IContext context) {
		int cursorPage = 0;

		try {
			// The request parameter is read first; a local "page" attribute, if present and
			// numeric, overrides it.
			String pageNo = context.getRequestParameter("page");
			if (!StringUtil.isNullOrBlank(pageNo)) {
				cursorPage = Integer.parseInt(pageNo);
			}
		} catch (Exception ex) {
		}

		try {
			String pageNo = (String) context.getAttribute("page", ContextScope.local);

			if (!StringUtil.isNullOrBlank(pageNo)) {
				cursorPage = Integer.parseInt(pageNo);
			}
		} catch (Exception ex) {
		}
		return cursorPage;
	}

	/**
	 * Each print page copies the grid's class, column widths and border so it renders like the
	 * original table.
	 */
	private HtmlTable newPartTable(HtmlElement reportTable) {
		HtmlTable part = new HtmlTable();
		part.setAttribute("class", reportTable.getAttribute("class"));
		part.setAttribute("colWidths", reportTable.getAttribute("colWidths"));
		part.setAttribute("style", "margin-bottom:2em;border-collapse: collapse;border:none;");
		String border = reportTable.getAttribute("border");
		if (!StringUtil.isNullOrBlank(border))
			part.setAttribute("border", border);
		return part;
	}

	/**
	 * Returns null when no split applies. Break rows take priority; line-range paging is used only
	 * when no break split was made.
	 */
	private HtmlTable paginateTable(HtmlElement reportTable, ReportResultSet resultSet, ReportDefine tmple) {
		if (!(resultSet instanceof FreeReportDefineResultSet)) {
			return null;
		}
		if (!(reportTable instanceof HtmlTable)) {
			return null;
		}
		if ("partPrint".equalsIgnoreCase(reportTable.getAttribute("class"))) {
			return null; // Part打印表不再拆分
		}
		HtmlTable result = paginateByBreak(reportTable, tmple);
		if (result != null)
			return result;
		return paginateByLines(reportTable, tmple);
	}

	// 根据inOnePage分页
	private HtmlTable paginateByBreak(HtmlElement reportTable, ReportDefine tmple) {
		// Splits only when the grid's last row is a break row. Each page ends just after a break
		// row, and the extra final pass adds the page still open. Example: rows A, B(break),
		// C(break) give pages [A,B], [C] and a last page with no rows.
		int total = reportTable.getElements().length;
		if (total > 0) {
			if (isInOnePageBreak(reportTable.getElements()[total - 1])) {
				List<HtmlTable> pages = new LinkedList<HtmlTable>();
				HtmlTable page = newPartTable(reportTable);
				for (int i = 0; i < 1 + reportTable.getElements().length; ++i) {
					HtmlElement row = null;
					if (i < reportTable.getElements().length) {
						row = reportTable.getElements()[i];
					}
					if (row == null) {
						pages.add(page);
					} else {
						page.addHtmlElement(row);
						if (isInOnePageBreak(row) || row == null) {
							pages.add(page);
							page = newPartTable(reportTable);
						}
					}
				}
				// Each page sits in its own row and cell of a "pageContainer" table, carrying the
				// grid font as defaults.
				HtmlTable container = new HtmlTable();
				container.setAttribute("width", "100%");
				container.setAttribute("class", "pageContainer");
				Font f = tmple.getDefaultFont("gridContent");
				container.setAttribute("defFamily", f.getFamily());
				container.setAttribute("defFontSize", Integer.toString(f.getSize()));
				for (HtmlTable page_table : pages) {
					page_table.setAttribute("defFamily", f.getFamily());
					page_table.setAttribute("defFontSize", Integer.toString(f.getSize()));
					HtmlTableRow r = new HtmlTableRow();
					HtmlTableCell c = new HtmlTableCell();
					c.addHtmlElement(page_table);
					r.addHtmlElement(c);
					container.addHtmlElement(r);
				}
				return container;
			}
		}
		return null;
	}

	/**
	 * A row counts as a break when its first cell has break="inOnePage", compared
	 * case-insensitively.
	 */
	private boolean isInOnePageBreak(HtmlElement row) {
		if (row == null)
			return false;
		HtmlElement cell = row.getElements()[0];
		String pageBreak = cell.getAttribute("break");
		return "inOnePage".equalsIgnoreCase(pageBreak);
	}

	// 根据报表定义的上下行按行分页
	private HtmlTable paginateByLines(HtmlElement reportTable, ReportDefine tmple) {
		List<HtmlTable> pages = new LinkedList<HtmlTable>();
		ExpandDefine expand = tmple.getExpandDefine();
		if (expand == null || !expand.isLineBreak()) {
			return null;
		}

		int r = 0;
		HtmlTable page = newPartTable(reportTable);
		for (int i = 0; i < 1 + reportTable.getElements().length; ++i) {
			HtmlElement row = null;
			if (i < reportTable.getElements().length) {
				row = reportTable.getElements()[i];
			}
			// Example: top-left Y 2 and bottom-right Y 4 give pg = 3, so new pages start before
			// rows 5 and 8, where the offset is 3 and 6.
			int or = r - expand.getTopLeft().getY(); // 0-based
			int pg = expand.getBottomRight().getY() - expand.getTopLeft().getY() + 1;
			// The pass with i equal to the row count has no row and closes the last page.
			if (row == null || (or > 0 && ((or % pg) == 0))) {
				pages.add(page);
				page = newPartTable(reportTable);
			}
			page.addHtmlElement(row);
			r++;
		}
		HtmlTable container = new HtmlTable();
		container.setAttribute("width", "100%");
		container.setAttribute("class", "pageContainer");
		Font f = tmple.getDefaultFont("gridContent");
		container.setAttribute("defFamily", f.getFamily());
		container.setAttribute("defFontSize", Integer.toString(f.getSize()));
		for (HtmlTable page_table : pages) {
			page_table.setAttribute("defFamily", f.getFamily());
			page_table.setAttribute("defFontSize", Integer.toString(f.getSize()));
			HtmlTableRow hr = new HtmlTableRow();
			HtmlTableCell c = new HtmlTableCell();
			c.addHtmlElement(page_table);
			hr.addHtmlElement(c);
			container.addHtmlElement(hr);
		}
		return container;
	}

	private void removeColumnHeaders(HtmlTable table) {
		for (HtmlElement e : table.getElements()) {
			// Every row found to hold a column-header cell is removed.
			if (hasColumnHeader(e)) {
				table.removeHtmlElement(e);
			}
		}
	}

	/**
	 * True when any header cell in the row has a class containing "col" in any case, such as
	 * "colHeader".
	 */
	private boolean hasColumnHeader(HtmlElement e) {
		HtmlElement[] es = e.getElements();
		for (int i = es.length - 1; i >= 0; i--) {
			if (es[i] instanceof HtmlTableHeader) {
				String rowClass = es[i].getAttribute("class");
				if (!StringUtil.isNullOrBlank(rowClass) && rowClass.toLowerCase().indexOf("col") >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	private HtmlElement buildPageNavi(FreeReportResultSetManager resultSetGenerator, int sectionNo, int cursorPage,
			IContext context, Date dataTime) {
		HtmlTable pginfoTable = new HtmlTable();
		pginfoTable.setAttribute("width", "100%");
		HtmlTableRow r = new HtmlTableRow();
		HtmlTableCell c = new HtmlTableCell();
		if (dataTime != null) {
			long now = new Date().getTime();
			long delta = (now - dataTime.getTime()) / 1000;
			long t1 = delta / 3600 * 60 * 60;
			long t2 = delta - t1;

			long t3 = t2 / 60 * 60;
			long t4 = t2 - t3;
			c.setAttribute("width", "60%");
			c.setAttribute("VALIGN", "bottom");
			c.setAttribute("style", "text-align:left;color:red;");

			// If the date can't be formatted the cell stays empty and statusMsg keeps its previous
			// text.
			try {
				statusMsg = String.format("当前数据是 %s 生成的, 如需更新数据,请按'刷新'按钮",
						DateUtil.convertDate(dataTime, "M月d日 H:m:s"));
				c.addHtmlElement(newTextContent(statusMsg));
			} catch (Exception ex) {
			}
			r.addHtmlElement(c);
			c = new HtmlTableCell();
		} else {
			c.setAttribute("width", "50%");
		}
		c.setAttribute("VALIGN", "bottom");
		c.setAttribute("style", "text-align:right;");
		c.setAttribute("NOWRAP", "true");

		// 标示现在输出第几个部分
		int curPart = sectionNo;
		// 本次要输出第几部分的第几页
		int curPartPrintPage = resultSetGenerator.getCurrentHandlePage();
		if (curPartPrintPage < 0)
			curPartPrintPage = resultSetGenerator.getCurrentMaxPage(sectionNo) + 1;

		pageNavigator = new PageNavigator();
		pageNavigator.setTotalSections(resultSetGenerator.getSectionCount());
		// A positive total means paging is fully known and shown as "共N页"; otherwise the page
		// being generated is shown, prefixed with the section only for multi-section reports.
		int totalPage = resultSetGenerator.getTotalPage();
		if (totalPage > 0) {
			pageNavigator.setTotalPages(totalPage);
			c.addHtmlElement(newTextContent("共" + resultSetGenerator.getTotalPage() + "页"));
		} else {
			pageNavigator.setOngoingPage(sectionNo, curPartPrintPage);
			if (resultSetGenerator.getSectionCount() > 1) {
				c.addHtmlElement(newTextContent("正在处理第" + Integer.toString(curPart) + "部分   第" + curPartPrintPage
						+ "页"));
			} else {
				c.addHtmlElement(newTextContent("正在处理第" + curPartPrintPage + "页"));
			}
		}

		r.addHtmlElement(c);
		// First and previous links are left out only on page 0 when no earlier section has more
		// than one page.
		if (!isFirstPageOfSection(resultSetGenerator, sectionNo, cursorPage)) {
			// 章节的第一页没有上一页，也没有首页
			int prevPart = sectionNo;
			// Going back past a section's start jumps to the previous section's total minus 2.
			// Example: a previous total of 4 gives page 2. Sections left with page 0 are skipped
			// going back, down to section 0.
			int prevPage = resultSetGenerator.getCurrentPageNo(sectionNo) - 1;

			if (prevPage < 0) {
				prevPart--;
				prevPage = resultSetGenerator.getTotalPage(prevPart) - 1 - 1;
				while (prevPage == 0 && prevPart > 0) { // 向前跳过没有可回退页的部分
					prevPart--;
					prevPage = resultSetGenerator.getTotalPage(prevPart) - 1;
					if (prevPage > 0)
						break;
				}
			}

			c = new HtmlTableCell();
			c.setAttribute("VALIGN", "bottom");
			c.setAttribute("style", "text-align:right;");
			c.setAttribute("NOWRAP", "true");
			// The first-page link always targets section 0, page 0.
			c.addHtmlElement(buildPageLink("firstPageBtn", 0, 0, "首页"));
			r.addHtmlElement(c);
			c = new HtmlTableCell();
			c.setAttribute("VALIGN", "bottom");
			c.setAttribute("style", "text-align:right;");
			c.setAttribute("NOWRAP", "true");
			HtmlElement prevPageBtn = buildPageLink("prevPageBtn", prevPart, prevPage, "上一页");
			pageNavigator.setPrevPage(prevPart, prevPage);
			c.addHtmlElement(prevPageBtn);
			r.addHtmlElement(c);
		}

		c = new HtmlTableCell();
		c.setAttribute("VALIGN", "bottom");
		c.setAttribute("style", "text-align:right;");
		c.setAttribute("NOWRAP", "true");
		// Shown 1-based; when an earlier section's total is unknown the offset is -1, so this
		// shows 0.
		c.addHtmlElement(newTextContent("第" + (getPageOffset(resultSetGenerator, sectionNo, cursorPage) + 1) + "页"));
		pageNavigator.setCurPage(sectionNo, getPageOffset(resultSetGenerator, sectionNo, cursorPage));
		r.addHtmlElement(c);

		// The boolean flag is set first; a fully known total then also records the report-wide
		// last page, with section -1.
		pageNavigator.setLastPage(isLastPageOfReport(resultSetGenerator, sectionNo));
		if (!isLastPageOfReport(resultSetGenerator, sectionNo)) {
			c = new HtmlTableCell();
			c.setAttribute("VALIGN", "bottom");
			c.setAttribute("style", "text-align:right;");
			c.setAttribute("NOWRAP", "true");
			// The next link keeps the current section and just adds one to the page.
			HtmlElement nextPageBtn = buildPageLink("nextPageBtn", sectionNo, cursorPage + 1, "下一页");
			pageNavigator.setNextPage(sectionNo, cursorPage + 1);
			c.addHtmlElement(nextPageBtn);
			r.addHtmlElement(c);
			if (resultSetGenerator.getTotalPage() > 0) {
				c = new HtmlTableCell();
				c.setAttribute("VALIGN", "bottom");
				c.setAttribute("style", "text-align:right;");
				c.setAttribute("NOWRAP", "true");
				pageNavigator.setLastPage(-1, resultSetGenerator.getTotalPage() - 1);
				// The link carries the current section with the report-wide last page index, while
				// the navigator stores section -1 for the same page.
				c.addHtmlElement(buildPageLink("lastPageBtn", sectionNo, resultSetGenerator.getTotalPage() - 1, "末页"));

				r.addHtmlElement(c);
			}
		}
		c = new HtmlTableCell();
		c.setAttribute("VALIGN", "bottom");
		c.setAttribute("style", "text-align:right;");
		c.setAttribute("NOWRAP", "true");
		// Passed as content text, so the link and input markup land in the output as written, with
		// ids gotoPageBtn and gotoPage.
		c.addHtmlElement(newTextContent("<a id='gotoPageBtn' href='#' style='padding:0;margin:0;'>转到</a> "
				+ "<input id='gotoPage'  type='text' maxlength='5' style='height:1.5em;width:3.5em;font-size:9pt;padding:0;margin:0;'/>"
				+ "页 "));
		r.addHtmlElement(c);
		pginfoTable.addHtmlElement(r);
		return pginfoTable;
	}

	/**
	 * The target is carried in the page and section attributes; href "#" keeps the link from
	 * navigating by itself.
	 */
	private HtmlElement buildPageLink(String id, int prevPart, int prevPage, String text) {
		HtmlLink link = new HtmlLink();
		link.setAttribute("id", id);
		link.setAttribute("page", Integer.toString(prevPage));
		link.setAttribute("section", Integer.toString(prevPart));
		link.setAttribute("href", "#");
		link.addHtmlElement(newTextContent(text));
		return link;
	}

	/**
	 * 得到从第1部分第1页起，到当前部分当前页，共计的页数。
	 */
	private int getPageOffset(FreeReportResultSetManager resultSetGenerator, int partno, int page) {
		// Adds every earlier section's total and subtracts one per earlier section. Example: part
		// 2, page 1, totals 3 and 4 give 1 + 4 + 3 - 2 = 6. Returns -1 as soon as any earlier
		// total is unknown.
		for (int part = partno - 1; part >= 0; part--) {
			int pp = resultSetGenerator.getTotalPage(part);
			if (pp < 0) {
				return -1;
			}
			page += pp;
		}
		return page - partno;
	}

	private boolean isFirstPageOfSection(FreeReportResultSetManager resultSetGenerator, int partno, int page) {
		// Only page 0 qualifies. An earlier section with more than one page makes it false;
		// unknown (negative) totals don't.
		if (page > 0) {
			return false;
		}
		for (int part = partno; part > 0; part--) {
			if (resultSetGenerator.getTotalPage(part - 1) > 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查是否是部分的的末页
	 */
	private boolean isLastPageOfSection(FreeReportResultSetManager totalPartsPageInfo, int partno) {
		// A single-page section is always at its end; an unknown total means it is never treated
		// as finished.
		if (!totalPartsPageInfo.isMultiPage(partno)) {
			return true;
		}
		int totalPage = totalPartsPageInfo.getTotalPage(partno);
		if (totalPage < 0) {
			return false;
		}
		return totalPartsPageInfo.getCurrentPageNo(partno) >= totalPage - 1;
	}

	/**
	 * 检查是否是报表的最后一页
	 */
	private boolean isLastPageOfReport(FreeReportResultSetManager totalPartsPageInfo, int partno) {
		// Only the final section can hold the report's last page.
		if (partno < totalPartsPageInfo.getSectionCount() - 1) {
			return false;
		} else {
			return isLastPageOfSection(totalPartsPageInfo, partno);
		}
	}

	private HtmlElement genGridHtml(ReportDefine tmple, int sectionNo, ReportResultSet resultSet, IContext context) {
		// Every grid takes its column widths from the first section, evaluated with the global
		// parameters, whatever section it renders.
		HtmlElement table = gridRender.genHtmlElement(resultSet, context);
		table.setAttribute("section", Integer.toString(sectionNo));
		table.setAttribute("colWidths",
				firstSection(tmple).getPrintColWidths(ReportHtmlRender.getGlobalParams(context)));
		Font f = tmple.getDefaultFont("gridContent");
		table.setAttribute("defFamily", f.getFamily());
		table.setAttribute("defFontSize", Integer.toString(f.getSize()));
		return table;
	}

	/**
	 * A missing or blank colspan counts as 1; a non-numeric one throws NumberFormatException.
	 */
	private static int getColspan(HtmlElement cell) {
		int colspan = 1;
		String colspan_s = cell.getAttribute("colspan");
		if (!StringUtil.isNullOrBlank(colspan_s)) {
			colspan = Integer.parseInt(colspan_s);
		}
		return colspan;
	}

	public HtmlElement genHtml(ReportSectionDefine.SectionFooterBlock block, Font font, IContext context) {
		HtmlTable table = new HtmlTable();
		HtmlTableRow row = new HtmlTableRow();
		table.addHtmlElement(row);

		// colCount is the sum of all colspans. Example: spans 1, 2, 1 give 4, so widths are 25%,
		// 50% and 25%. Integer division gives three single cells 33% each. An empty block never
		// divides.
		int colCount = block.cells.size();
		for (HtmlTableCell cell : block.cells) {
			colCount += getColspan(cell) - 1;
		}

		// Cells with text are rebuilt from the evaluated expression and keep their style; blank
		// cells are reused, so their width attribute is overwritten on the block's own cell.
		for (HtmlTableCell cell : block.cells) {
			String cellContent = getCellContent(cell);
			if (!StringUtil.isNullOrBlank(cellContent)) {
				ExpressionString exps = ExpressionString.parse(cellContent);
				cellContent = exps.getText(context, true);
				HtmlTableCell cellNew = new HtmlTableCell();
				cellNew.addHtmlElement(newTextContent(cellContent));
				cellNew.setAttribute("width", Integer.toString(100 / colCount * getColspan(cell)) + "%");
				cellNew.setAttribute("style", cell.getAttribute("style"));
				row.addHtmlElement(cellNew);
			} else {
				cell.setAttribute("width", Integer.toString(100 / colCount * getColspan(cell)) + "%");
				row.addHtmlElement(cell);
			}
		}
		table.setAttribute("defFamily", font.getFamily());
		table.setAttribute("defFontSize", Integer.toString(font.getSize()));
		return table;
	}

	public String queryCellContent(String cellContent, IContext context) {
		// Each "${...}" match is a candidate placeholder; the pattern allows escaped braces and
		// quoted strings inside.
		String[] ps = StringUtil.greps(cellContent, "[$][{](([^}\"\\\\]|([\\\\][}]))*([\"]([^\"]|[\\\\][\"])*[\"])*)*[}]");

		if (ps.length > 0) {
			boolean error = false;
			Map<String, String> locator = getLocatorParams(context);
			ReportDefine tmpleFile = (ReportDefine) context.getAttribute("tmpleFile", ContextScope.local);
			// The key joins the definition id, the locator values and the raw cell text, so the
			// same text under other parameters is queried separately.
			String key = buildCacheKey(tmpleFile.getDefFileId(), locator) + "/" + cellContent;

			String result = queryCache.get(key);
			// Turning on clearHeaderFooterQueryCache forces a fresh query each time, yet results
			// are still written back to the cache.
			if (result == null || clearHeaderFooterQueryCache) {
				for (String p : ps) {
					// Drops the first and last character of the match, and only references
					// accepted by RowsetValueRef are queried; others stay as written.
					String ref = p.substring(1, p.length() - 1);
					if (RowsetValueRef.isMatch(ref)) {
						try {
							ParametersHolder params = getGlobalParams(context);
							RowsetValueRef.DataDef dd = RowsetValueRef.getDataDef(ref);
							SqlDefine sqlDef = tmpleFile.getSqlMan().getQuerySql(dd.sqlName, params.getParamsMap());
							if (sqlDef == null) {
								throw new BicenterException("数据集" + dd.sqlName + "未定义");
							}
							String sql = ParametersSetter.setParameter(sqlDef.getSql(), params);
							// 查询本Sql

							Map<String, Object> rowData = new QueryTemplate<Map<String, Object>>().doQuery(
									tmpleFile.getPackageName(), sqlDef.getDataSrcName(), sql, new MapHandler());
							Object value = null;
							if (rowData != null) {
								if (rowData.containsKey(dd.fieldName)) {
									value = rowData.get(dd.fieldName);
								} else {
									throw new BicenterException("字段：" + dd.fieldName + "不存在");
								}
							}

							if (value == null) {
								value = "";
							}
							cellContent = cellContent.replace(p, value.toString());
						} catch (Exception e) {
							// A failing reference is replaced inline by "{Err(message)}" and sets
							// error, so that text never enters the cache.
							cellContent = cellContent.replace(p, "{Err(" + e.getMessage() + ")}");
							error = true;
						}
					}
				}
				if (!error) {
					queryCache.put(key, cellContent);
				}
			} else {
				cellContent = result;
			}
		}
		return cellContent;
	}

	/**
	 * Only locator values are used, in the map's iteration order, each followed by "/". Example:
	 * "rpt/a.xml/10/east/".
	 */
	private static String buildCacheKey(String tmpleFile, Map<String, String> locator) {
		StringBuilder sb = new StringBuilder();
		sb.append(tmpleFile);
		sb.append("/");
		for (String v : locator.values()) {
			sb.append(v);
			sb.append("/");
		}
		return sb.toString();
	}

	/**
	 * Returns the text only when the first child is an HtmlContent; otherwise null, which genHtml
	 * treats as blank.
	 */
	private static String getCellContent(HtmlTableCell cell) {
		if (cell.getElements().length > 0) {
			HtmlElement e1 = cell.getElements()[0];
			if (e1 instanceof HtmlContent) {
				return ((HtmlContent) e1).getContent();
			}
		}
		return null;
	}

	public HtmlElement getHtml(List<String> gridTitle, Font font, IContext context) {
		ParametersHolder globalParams = getGlobalParams(context);
		// 将元素植入table
		HtmlTable table = new HtmlTable();
		HtmlTableRow row = new HtmlTableRow();
		table.addHtmlElement(row);

		int i = 0;
		// Each title string is evaluated and gets an equal integer width of 100 / size percent.
		for (String cellContent : gridTitle) {

			ExpressionString exps = ExpressionString.parse(cellContent);

			cellContent = exps.getText(context, true);

			HtmlTableCell cell = new HtmlTableCell();
			cell.addHtmlElement(newTextContent(cellContent.trim()));
			cell.setAttribute("width", Integer.toString(100 / gridTitle.size()) + "%");
			row.addHtmlElement(cell);
			// The last cell is right-aligned, middle cells centred and the first left to its
			// default; a single title is right-aligned.
			if (i == gridTitle.size() - 1) {
				cell.setAttribute("style", "text-align:right;");
			} else if (i != 0) {
				cell.setAttribute("style", "text-align:center;");
			}

			i++;
		}
		table.setAttribute("defFamily", font.getFamily());
		table.setAttribute("defFontSize", Integer.toString(font.getSize()));
		return table;
	}

	private static ParametersHolder getGlobalParams(IContext context) {
		// The attribute name is spelled "globleParams", and lookups must use that exact key.
		return (ParametersHolder) context.getAttribute("globleParams");
	}

	private static Map<String, String> getLocatorParams(IContext context) {
		@SuppressWarnings("unchecked")
		Map<String, String> locatorParams = (Map<String, String>) context.getAttribute("locatorParams");
		return locatorParams;
	}

	private static HtmlElement newTextContent(String content) {
		HtmlContent cellContent = new HtmlContent();
		cellContent.setContent(content);
		return cellContent;
	}
}
