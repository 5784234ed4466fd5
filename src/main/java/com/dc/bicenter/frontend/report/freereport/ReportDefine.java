/*
 * Loads a report definition from an Excel workbook and serves its settings to the rest of the
 * report code. The static readDefine picks a JXL or POI reader from the file extension and mode,
 * and builds a plain report or a report set depending on whether a "套表目录" sheet exists. The
 * instance readDefine then walks the sheets in a fixed order: base info, other settings, print
 * settings, query parameters, referenced reports, SQL definitions, SQL expressions, layout,
 * charts, storage and writeback. Several readers write into the shared baseInfo map, and the
 * getters read it back. Parameters must be loaded before the layout, because each section receives
 * the params map. dependUserInfo is set as a side effect of building SQL expressions.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.print.EdgeSetting;
import com.dc.bicenter.frontend.report.FileType;
import com.dc.bicenter.frontend.report.ReportBase;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.util.XlsEngineUtil;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Range;
import jxl.Sheet;

import nu.xom.Element;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * report file define, base of report file parser
 */
public class ReportDefine extends ReportBase implements Serializable {
	private static final long serialVersionUID = 2L;
	/**
	 * Three default fonts: index 0 (bold, 16) is used for the title, index 1 (14) for the subtitle
	 * and section title, and index 2 (12) for every other key the constructor seeds.
	 */
	public static final Font[] RegisterFonts = new Font[] {
			new Font("宋体", Font.BOLD, 16),
			new Font("宋体", Font.PLAIN, 14),
			new Font("宋体", Font.PLAIN, 12) };
	/**
	 * Sheet name tried first by readLayoutSheet, which falls back to "表样定义"; isLayoutDefine
	 * accepts either name.
	 */
	protected static String layoutDefine = "define";
	/**
	 * Name of the sheet read by both readSqlDefineSheet and readSqlExpressionDefineSheet, so one
	 * sheet yields both managers.
	 */
	protected static String sqlDefine = "查询定义";

	/**
	 * Trims the text and compares it with both layout sheet names, ignoring case; text must be
	 * non-null.
	 */
	public static boolean isLayoutDefine(String text) {
		text = text.trim();
		return text.equalsIgnoreCase(layoutDefine) || text.equalsIgnoreCase("表样定义");
	}

	/**
	 * Filled by readPrintSettings, which also writes the four margins into it after its row scan.
	 */
	PrintSetting printSetting = new PrintSetting();
	/**
	 * Set only when the paper spec contains "套打" and a width and height row was read;
	 * getPartPrintPaperSetting hides it unless some section supports part print.
	 */
	PrintSetting.PaperSetting partPaperSetting = null;
	protected String packageName;
	/*
	 * definition file path
	 */
	protected String relativePath;
	protected String instanceVersion;
	/**
	 * Name/value pairs from "基本要求", "其它设置" and some print rows; a later row with the same name
	 * overwrites the earlier value.
	 */
	protected Map<String, String> baseInfo = new HashMap<String, String>();
	/**
	 * Keyed by the "条件名称" text in sheet row order; a repeated name replaces the value but keeps
	 * its first position in the LinkedHashMap.
	 */
	protected Map<String, ParamDefine> params = new LinkedHashMap<String, ParamDefine>();
	/**
	 * Rows whose usage is "录入校验" land here instead of in params.
	 */
	protected Map<String, InputValidatorDefine> validators = new LinkedHashMap<>();
	/**
	 * Keyed by reference name; a repeated name keeps the last row.
	 */
	protected Map<String, RefReportDefine> refReports = new HashMap<>();
	protected SqlDefineManager sqlMan = null;
	protected SqlExpressionManager sqlExprMan = null;
	/**
	 * One string per row below the "界面布局" marker: the non-blank cell texts joined by commas, each
	 * followed by ";width" when the cell starts a wider merged range.
	 */
	protected List<String> paramsLines = new ArrayList<String>();
	/**
	 * One entry per ReportSectionDefine.readDefine call; several getters read sections.get(0) and
	 * so need at least one section.
	 */
	protected List<ReportSectionDefine> sections = new ArrayList<ReportSectionDefine>();
	/**
	 * Changed only by readPrintSpec, which recognises "A4" alone.
	 */
	protected String printPaper = "A4";
	protected int printOrientation = PageFormat.PORTRAIT;
	protected boolean realtimeReport = false;
	/**
	 * Set to true by createSqlExpressionDefine once any expression refers to var.userId; nothing
	 * in this class resets it.
	 */
	protected boolean dependUserInfo = false;// whether has currentUser
												// condition
	protected boolean hasMultiUnit = false;// whether has multi unit config
	/**
	 * Stays null unless the storage sheet names a report storage table.
	 */
	protected DbStorageDefine reportStoreDef;
	/**
	 * Stays null unless the storage sheet names a "补录数据表名" table; it shares the data source with
	 * reportStoreDef.
	 */
	protected DbStorageDefine modifyStoreDef;
	/**
	 * Created whenever a "回写设置" sheet exists, even if its data source or table name was not found.
	 */
	protected WritebackDefine writebackDef;
	/**
	 * Eight keys seeded by the constructor; readPrintSettings replaces entries through the keys
	 * getPrintKeyMap returns.
	 */
	protected Map<String, Font> defaultFonts = new HashMap<String, Font>();
	/**
	 * Chart name to that chart's property map, built by readCharts.
	 */
	protected Map<String, Map<String, String>> charts = new HashMap<String, Map<String, String>>();

	/**
	 * Seeds every font key so that readPrintSettings can fall back to an existing family and size
	 * when a row leaves them blank.
	 */
	public ReportDefine() {
		defaultFonts.put("title", RegisterFonts[0]);
		defaultFonts.put("subtitle", RegisterFonts[1]);
		defaultFonts.put("sectionTitle", RegisterFonts[1]);
		defaultFonts.put("sectionHeader", RegisterFonts[2]);
		defaultFonts.put("sectionFooter", RegisterFonts[2]);
		defaultFonts.put("gridHeader", RegisterFonts[2]);
		defaultFonts.put("gridFooter", RegisterFonts[2]);
		defaultFonts.put("gridContent", RegisterFonts[2]);
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * More than one section always means expansion; otherwise the single section decides, and an
	 * empty list throws IndexOutOfBoundsException.
	 */
	public boolean isNeedExpand() {
		if (this.sections.size() > 1)
			return true;

		return sections.get(0).isNeedExpand();
	}

	/**
	 * Only the first section is consulted, whatever the section count.
	 */
	public boolean isNeedExpandByCol() {
		return sections.get(0).isNeedExpandByCol();
	}

	/**
	 * True as soon as any one section supports part printing.
	 */
	public boolean isSupportPartPrint() {
		for (ReportSectionDefine define : this.getSections()) {
			if (define.isSupportPartPrint())
				return true;
		}
		return false;
	}

	public boolean isDependsUserInfo() {
		return this.dependUserInfo;
	}

	public boolean hasChart() {
		return charts.size() > 0;
	}

	public boolean hasMultiUnit() {
		return this.hasMultiUnit;
	}

	/**
	 * True as soon as any one section reports sensitive data.
	 */
	public boolean hasSensitiveData() {
		for (ReportSectionDefine section : this.sections) {
			if (section.hasSensitiveData())
				return true;
		}
		return false;
	}

	/**
	 * secIdx must be a valid index into sections; the section computes the hidden columns from the
	 * parameter holder.
	 */
	public Map<Integer, String> getHideColIdxs(int secIdx, ParametersHolder ph) {
		return this.sections.get(secIdx).getHideColIdxs(ph);
	}

	/**
	 * The list returned by the first section serves as the accumulator, and each later section's
	 * list is appended to it before the array is built.
	 */
	public DataCell[] getSensitiveDatas() {
		List<DataCell> cells = null;
		for (ReportSectionDefine section : this.sections) {
			if (cells == null) {
				cells = section.getSensitiveDatas();
			} else {
				cells.addAll(section.getSensitiveDatas());
			}
		}

		return cells.toArray(new DataCell[cells.size()]);
	}

	public Map<String, Map<String, String>> getCharts() {
		return this.charts;
	}

	/**
	 * title and subtitle
	 * 
	 * @return [0] is title, [1] is subtitle
	 */
	public String[] getTitles() {
		// Both texts come from the first section only; the empty defaults are always overwritten
		// by its values.
		String[] text = { "", "" };
		text[0] = this.sections.get(0).getTitle();
		text[1] = this.sections.get(0).getSubtitle();
		return text;
	}

	/**
	 * Returns null when there are no sections; otherwise the first section's headerLines list
	 * itself.
	 */
	public List<ReportSectionDefine.SectionFooterBlock> getTitleArea() {
		if (this.sections.size() <= 0)
			return null;
		return this.sections.get(0).headerLines;
	}

	public boolean hasRefReport() {
		return this.refReports.size() > 0;
	}

	/**
	 * Unknown names return null rather than throwing.
	 */
	public RefReportDefine getRefReportDefine(String refName) {
		if (!this.refReports.containsKey(refName))
			return null;
		return this.refReports.get(refName);
	}

	/**
	 * read the values in []
	 */
	public static String[] readBracketValues(String text) {
		return ParamDefine.readBracketValues(text);
	}

	public Map<String, String> getBaseInfo() {
		return baseInfo;
	}

	public SqlDefineManager getSqlMan() {
		return sqlMan;
	}

	public SqlExpressionManager getSqlExpressionMan() {
		return sqlExprMan;
	}

	/**
	 * Any failure, such as an empty section list, is turned into a null result.
	 */
	public ExpandDefine getExpandDefine() {
		try {
			return this.getSections().get(0).getExpandDefine();
		} catch (Exception e) {
			return null;
		}
	}

	public Font getDefaultFont(String key) {
		return this.defaultFonts.get(key);
	}

	public EdgeSetting<Integer> getDefaultMargin() {
		return this.printSetting.getPageMargin();
	}

	public Map<String, ParamDefine> getParams() {
		return this.params;
	}

	public Map<String, InputValidatorDefine> getValidatorDefines() {
		return this.validators;
	}

	/**
	 * Matches the variable name only, not the caption name.
	 */
	public ParamDefine getParamDefByVarName(String varName) {
		return getParamDefByVarName(varName, false);
	}

	/**
	 * Walks params in insertion order and returns the first hit, ignoring case; each entry is
	 * checked by variable name before caption name, and a null varName throws.
	 */
	public ParamDefine getParamDefByVarName(String varName,
			boolean includingCapName) {
		for (ParamDefine def : this.getParams().values()) {
			if (varName.equalsIgnoreCase(def.getVarName())) {
				return def;
			} else if (includingCapName
					&& varName.equalsIgnoreCase(def.getVarCapName())) {
				return def;
			}
		}
		return null;
	}

	/**
	 * Copies params in order but drops entries whose usage is "数据转换" or "数据精度"; with params A (no
	 * usage) and B ("数据精度"), only A is returned.
	 */
	public Map<String, ParamDefine> getLocatorParams() {
		Map<String, ParamDefine> map = new LinkedHashMap<String, ParamDefine>();
		for (String key : params.keySet()) {
			ParamDefine def2 = params.get(key);
			if ("数据转换".equalsIgnoreCase(def2.getUsage())
					|| "数据精度".equalsIgnoreCase(def2.getUsage())) {
				continue;
			}
			map.put(key, def2);
		}
		return map;
	}

	/**
	 * Returns the first parameter in row order with usage "数据转换", or null.
	 */
	public ParamDefine getDataConvertVar() {
		for (String key : this.params.keySet()) {
			ParamDefine def2 = params.get(key);
			if ("数据转换".equalsIgnoreCase(def2.getUsage())) {
				return def2;
			}
		}
		return null;
	}

	/**
	 * Fixed at 100 rows, regardless of the definition.
	 */
	public int getPageSize() {
		return 100;
	}

	public List<String> getParamsLines() {
		return this.paramsLines;
	}

	/**
	 * Only a "报表类型" value of "T+1" (trimmed, ignoring case) makes the report non-realtime; a
	 * missing key means realtime.
	 */
	public boolean isRealtimeReport() {
		// T+1 report
		if (baseInfo.containsKey("报表类型")) {
			return !"T+1".equalsIgnoreCase(baseInfo.get("报表类型").trim());
		}
		return true;
	}

	/**
	 * Leaves both fields alone on a blank spec; "纵" is tested before "横", so a spec containing
	 * both stays portrait.
	 */
	private void readPrintSpec() {
		String text = baseInfo.get("打印规格");
		if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(text))
			return;

		if (text.toUpperCase().indexOf("A4") >= 0)
			this.printPaper = "A4";

		if (text.indexOf("纵") >= 0) {
			this.printOrientation = PageFormat.PORTRAIT;
		} else if (text.indexOf("横") >= 0) {
			this.printOrientation = PageFormat.LANDSCAPE;
		}

	}

	public PrintSetting getPrintSetting() {
		return this.printSetting;
	}

	public PrintSetting.PaperSetting getPartPrintPaperSetting() {
		if (isSupportPartPrint())
			return this.partPaperSetting;

		return null;
	}

	/**
	 * Falls back to a fresh A4 portrait setting on each call when printSetting has none.
	 */
	public PrintSetting.PaperSetting getPaperSetting() {
		PrintSetting.PaperSetting ps = printSetting.getPaperSetting();
		if (ps == null) {
			ps = new PrintSetting.PaperSetting();
			ps.size = PrintSetting.Papers.get("A4");
			ps.orientation = PageFormat.PORTRAIT;
		}
		return ps;
	}

	public String getFreq() {
		return baseInfo.get("报表频度");
	}

	public String getBranchGranularity() {
		return this.baseInfo.get("机构粒度");
	}

	public String getCurrency() {
		return this.baseInfo.get("报表币种");
	}

	/**
	 * Only the value "是" (ignoring case) enables discarding; a missing or other value means false.
	 */
	public boolean isDiscardCache() {
		String val = getBaseInfo().get("查询操作时自动清除缓存");
		boolean ret = false;
		if ("是".equalsIgnoreCase(val)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Null when the key is absent; otherwise DomainSettingManager parses the text into seconds.
	 */
	public Long getCacheDurance() {
		if (getBaseInfo().containsKey("查询结果缓存时长")) {
			return DomainSettingManager.parseSecondsFromStr(getBaseInfo().get(
					"查询结果缓存时长"));
		}
		return null;
	}

	/**
	 * r:realtime, h:hour, d:day
	 */
	public String getCacheCycle() {
		// Discarding the cache always gives "r"; otherwise a duration of 86400 seconds or more
		// gives "d", and 3600 seconds or no duration at all gives "h".
		String ret = null;

		Long cacheSec = this.getCacheDurance();
		if (isDiscardCache()) {
			ret = "r";
		} else {
			if (cacheSec != null && cacheSec >= 24 * 3600) {
				ret = "d";
			} else {
				ret = "h";
			}
		}
		return ret;
	}

	public List<ReportSectionDefine> getSections() {
		return this.sections;
	}

	public DbStorageDefine getModifyDataStoreDef() {
		return this.modifyStoreDef;
	}

	public DbStorageDefine getReportStoreDef() {
		return this.reportStoreDef;
	}

	public WritebackDefine getWritebackDef() {
		return this.writebackDef;
	}

	/**
	 * True as soon as any section has at least one editable cell.
	 */
	public boolean canModify() {
		for (ReportSectionDefine section : this.sections) {
			String[] cells = section.getEditableCells();
			if (cells.length > 0)
				return true;
		}
		return false;
	}

	/**
	 * Hook called as the last step of the instance readDefine; empty in this class.
	 */
	void onReadFinished() {

	}

	/**
	 * The extension is the text after the last dot: "a.xlsx" gives "xlsx", and a name with no dot
	 * gives the whole name. When the POI engine fails on an "xls" file, it retries with JXL; any
	 * other failure is rethrown.
	 */
	public static ReportDefine readDefine(String rootPath, String defFile,
			String xlsMode) {
		int ext = defFile.lastIndexOf(".") + 1;
		String xls = defFile.substring(ext);
		try {
			XlsEngineUtil.XlsEngine engine = XlsEngineUtil.getRightReadEngine(xlsMode, xls);
			if (engine == XlsEngineUtil.XlsEngine.jxl) {
				System.out.println("============ use Jxl reading ========= ");
				return ReportDefine.readJxlDefine(rootPath, defFile);
			} else if (engine == XlsEngineUtil.XlsEngine.xlsxPoi
					|| engine == XlsEngineUtil.XlsEngine.xlsPoi) {
				System.out.println("============ use Poi reading ========= ");
				try {
					return ReportDefine.readPoiDefine(rootPath, defFile);
				} catch (Exception e) {
					if (xls.equalsIgnoreCase("xls")) {
						return ReportDefine.readJxlDefine(rootPath,
								defFile);
					}
					throw e;
				}
			}
		} catch (Exception e) {
			// Every exception, including a BicenterException from the readers, is wrapped again
			// here.
			throw new BicenterException(e);
		}

		// Reached only when the engine is neither JXL nor one of the two POI engines.
		throw new BicenterException("bicenter: not supported xls engine");
	}

	/**
	 * Throws if the file is missing, then picks ReportPoiDefine or ReportSetPoiDefine by the
	 * "套表目录" sheet and lets it read the POI workbook, closing the workbook in finally.
	 */
	private static com.dc.bicenter.frontend.report.freereport.ReportDefine readPoiDefine(
			String rootPath, String defFile) {
		ReportDefine def = null;
		String fileName = defFile;
		File f = new File(fileName);
		if (!f.exists()) {
			if (!f.exists()) {
				throw new BicenterException(String.format("表样文件: %s  不存在！",
						fileName));
			}
		}

		Workbook wb = null;
		try {

			wb = WorkbookFactory.create(new FileInputStream(fileName));
			if (wb.getSheet("套表目录") == null) { // normal report
				def = new ReportPoiDefine();
			} else { // report set
				def = new ReportSetPoiDefine();
			}

			def.readDefine(rootPath, fileName, wb);
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof BicenterException)
				throw (BicenterException) e;
			else {
				throw new BicenterException("读excel表样出错！", e);
			}
		} finally {
			// Close failures are only printed, so they never mask the result or an earlier
			// exception.
			if (wb != null) {
				try {
					wb.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return def;
	}

	/**
	 * Same flow as readPoiDefine, but with a JXL workbook, choosing ReportDefine or
	 * ReportSetDefine.
	 */
	private static ReportDefine readJxlDefine(String rootPath, String defFile) {
		ReportDefine def = null;
		String fileName = defFile;
		File f = new File(fileName);
		if (!f.exists()) {
			if (!f.exists()) {
				throw new BicenterException(String.format("表样文件: %s  不存在！",
						fileName));
			}
		}

		jxl.Workbook wb = null;
		try {
			wb = jxl.Workbook.getWorkbook(f);

			if (wb.getSheet("套表目录") == null) { // normal report
				def = new ReportDefine();
			} else { // report set
				def = new ReportSetDefine();
			}

			def.readDefine(rootPath, fileName, wb);
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof BicenterException)
				throw (BicenterException) e;
			else {
				throw new BicenterException("读excel表样出错！", e);
			}
		} finally {
			if (wb != null) {
				wb.close();
			}
		}
		return def;

	}

	/**
	 * Expects a jxl Workbook; the cast fails for any other object. relativePath is set first so
	 * that getDefFileId works afterwards.
	 */
	protected void readDefine(String rootPath, String fileName, Object obj) {
		jxl.Workbook wb = (jxl.Workbook) obj;
		relativePath = this.getRelativePath(rootPath, fileName);
		// a1 and a2 are taken back to back, so the logged open time is near zero.
		Date a1 = new Date();
		Date a2 = new Date();
		LoggerAgent.debug(getClass(), "==============Open :"
				+ TimeUtil.intervalMs(a1, a2));

		Date d1 = a2;
		// Base info and other settings both write into baseInfo; other settings come second, so
		// they win on a repeated key.
		readBaseInfo(wb);
		readOtherSettings(wb);
		Date d2 = new Date();
		LoggerAgent.debug(getClass(), "==============read base Requirement:"
				+ TimeUtil.intervalMs(d1, d2));

		d1 = d2;
		// Runs after base info, so a "打印规格" row here overwrites the value from base info.
		readPrintSettings(wb);

		// Must run before readLayoutSheet, because sections are read with the params map.
		readParamsDefineSheet(wb);// read query params defines

		d2 = new Date();
		LoggerAgent.debug(getClass(), "==============read Param:"
				+ TimeUtil.intervalMs(d1, d2));

		d1 = d2;
		readRefReports(wb);
		// Kept both in the field and in a local so that readLayoutSheet receives the same manager.
		SqlDefineManager sqlMan = readSqlDefineSheet(wb);// read sql defines
		this.sqlMan = sqlMan;
		// Building expressions here is what can set dependUserInfo.
		this.sqlExprMan = readSqlExpressionDefineSheet(wb);
		readLayoutSheet(wb, sqlMan);
		readCharts(wb);
		readStorageSettings(wb);
		readWritebackSettings(wb);

		d2 = new Date();
		LoggerAgent.debug(getClass(), "==============read Layout:"
				+ TimeUtil.intervalMs(d1, d2));

		d1 = d2;

		onReadFinished();
	}

	/**
	 * Cuts rootPath.length() characters, normalises separators and drops one leading slash: root
	 * "C:\\r" and path "C:\\r\\a\\b.xls" give "a/b.xls". absPath is assumed to start with
	 * rootPath.
	 */
	protected String getRelativePath(String rootPath, String absPath) {
		String ret = absPath.substring(rootPath.length());
		ret = ret.replace("\\", "/");
		if (ret.startsWith("/"))
			ret = ret.substring(1);
		return ret;
	}

	/**
	 * Returns the first column in the row whose trimmed text equals columnText, ignoring case, or
	 * -1.
	 */
	private int findColumnIndex(Sheet sheet, int row, String columnText) {
		for (int col = 0; col < sheet.getColumns(); col++) {
			Cell cel = sheet.getCell(col, row);
			String text = cel.getContents().trim();
			if (columnText.equalsIgnoreCase(text)) {
				return col;
			}
		}
		return -1;
	}

	/**
	 * The sheet is required. The "报表属性" header fixes col0, and each later row yields two
	 * name/value pairs (col0/col0+1 and col0+2/col0+3) until a row holds "业务说明".
	 */
	private void readBaseInfo(jxl.Workbook wb) {

		Sheet sheet = wb.getSheet("基本要求");
		if (sheet == null)
			throw new BicenterException("基本要求标签不存在");

		int col0 = -1;

		for (int row = 0; row < sheet.getRows(); row++) {

			int col = findColumnIndex(sheet, row, "业务说明");
			// The "业务说明" text is taken from column col0 of the row below, and the scan stops
			// there.
			if (col >= 0) {
				Cell cel = sheet.getCell(col0, row + 1);
				this.baseInfo.put("业务说明", cel.getContents());
				break;
			}

			// The header row itself is not read as data, because col0 is set only after this check
			// within the same iteration.
			if (col0 >= 0) {
				String propName = sheet.getCell(col0, row).getContents().trim();
				String propValue = sheet.getCell(col0 + 1, row).getContents()
						.trim();
				// Blank names are skipped, but blank values are stored.
				if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(propName)) {
					baseInfo.put(propName, propValue);
				}

				propName = sheet.getCell(col0 + 2, row).getContents().trim();
				propValue = sheet.getCell(col0 + 3, row).getContents().trim();
				if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(propName)) {
					baseInfo.put(propName, propValue);
				}
				continue;
			}

			col = findColumnIndex(sheet, row, "报表属性");
			if (col >= 0) {
				col0 = col;
				for (int c = 0; c < sheet.getColumns(); c++) {

				}

			}
		}

	}

	/**
	 * Only "是" counts as true, ignoring case; null gives false.
	 */
	protected boolean isTrue(String val) {
		return "是".equalsIgnoreCase(val);
	}

	/**
	 * Optional sheet. The first row with any known header builds colMap, and every later row is
	 * data. Rows blank under "报表名称" are skipped, and an entry without a reference name is dropped.
	 */
	private void readRefReports(jxl.Workbook wb) {

		Sheet sheet = wb.getSheet("引用报表定义");
		if (sheet == null)
			return;

		String refReportH = "报表名称";
		String refParamsH = "报表参数";
		String refNameH = "引用名称";
		String noteH = "备注";

		Map<String, Integer> colMap = new HashMap<>();
		for (int row = 0; row < sheet.getRows(); row++) {

			// If "报表名称" was never found as a header, every data row is skipped.
			if (colMap.size() > 0) {
				Integer col = colMap.get(refReportH);
				if (col == null)
					continue;
				Cell cel = sheet.getCell(col, row);
				String refReport = cel.getContents();
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(refReport))
					continue;

				RefReportDefine def = new RefReportDefine();
				def.setName(cel.getContents().trim());
				// A missing "报表参数" column yields an empty parameter string.
				def.setParams(colMap.containsKey(refParamsH) ? sheet.getCell(getColIdx1(colMap, refParamsH), row)
						.getContents().trim() : "");
				def.setRefName(sheet.getCell(getColIdx1(colMap, refNameH), row)
						.getContents().trim());
				if (colMap.containsKey(noteH))
					def.setDescription(sheet.getCell(getColIdx1(colMap, noteH), row)
							.getContents().trim());

				if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(def
						.getRefName())) {
					this.refReports.put(def.getRefName(), def);
				}
			} else {

				for (int col = 0; col < sheet.getColumns(); col++) {
					Cell cel = sheet.getCell(col, row);
					String val = cel.getContents();
					if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(val))
						continue;
					if (refReportH.equalsIgnoreCase(val)) {
						colMap.put(refReportH, col);
					} else if (refParamsH.equalsIgnoreCase(val)) {
						colMap.put(refParamsH, col);
					} else if (refNameH.equalsIgnoreCase(val)) {
						colMap.put(refNameH, col);
					} else if (noteH.equalsIgnoreCase(val)) {
						colMap.put(noteH, col);
					}
				}
			}
		}

	}

	/**
	 * The "名称" column holds property keys down the rows; each column to its right is one chart. On
	 * the "名称" row itself, the cells to the right are the chart names, so each map gets "名称"
	 * mapped to its name.
	 */
	private void readCharts(jxl.Workbook wb) {
		Sheet sheet = getChartSheet(wb);
		if (sheet == null)
			return;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		int col0 = -1;
		String nameK = "名称";// key of name
		for (int row = 0; row < sheet.getRows(); row++) {
			if (col0 < 0) {
				col0 = findColumnIndex(sheet, row, nameK);
			}
			if (col0 < 0)
				continue;

			String key = sheet.getCell(col0, row).getContents().trim();
			for (int col = col0 + 1; col < sheet.getColumns(); col++) {
				String val = sheet.getCell(col, row).getContents().trim();
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(val))
					continue;
				Map<String, String> map = null;
				// The chart index is col - col0 - 1: with col0 = 1, columns 2 and 3 fill maps 0
				// and 1, and a new map is appended the first time an index is reached.
				if (list.size() > col - col0 - 1) {
					map = list.get(col - col0 - 1);
				} else {
					map = new HashMap<String, String>();
					list.add(map);
				}
				map.put(key, val);
			}

		}

		// Charts are keyed by their "名称" value; a repeated name keeps the later map.
		for (Map<String, String> map : list) {
			this.charts.put(map.get(nameK), map);
		}
	}

	/**
	 * Prefers "图形定义" and falls back to "chart"; null when neither sheet exists.
	 */
	private Sheet getChartSheet(jxl.Workbook wb) {
		Sheet sheet = wb.getSheet("图形定义");
		if (sheet == null) {
			sheet = wb.getSheet("chart");
		}
		return sheet;
	}

	/**
	 * Optional sheet. The "报表打印属性" header fixes col0, and rows up to "业务说明" are read. Font rows
	 * replace a default font; other known names set paper, margin and flag options; unknown names
	 * are ignored.
	 */
	private void readPrintSettings(jxl.Workbook wb) {
		Sheet sheet = wb.getSheet("打印设置");
		if (sheet == null)
			return;

		PrintSetting setting = this.printSetting;

		int col0 = -1;
		// Margins default to 1 on every side when no row sets them.
		double left = 1, top = 1, right = 1, bottom = 1;
		PrintSetting.PaperSetting partPaper = null;

		for (int row = 0; row < sheet.getRows(); row++) {
			int col = findColumnIndex(sheet, row, "业务说明");
			if (col >= 0)
				break;

			if (col0 >= 0) {
				String elemName = sheet.getCell(col0, row).getContents().trim();
				// printFont
				String fontKey = getPrintKeyMap(elemName);

				// getPrintKeyMap returns "" for names that are not fonts, which routes those rows
				// to the named settings below.
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(fontKey)) {

					if ("打印规格".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						baseInfo.put(elemName, text);// to base info map
						// The spec is stored both in baseInfo and in the setting, and is rewritten
						// after the loop for "套打" and "自定义" specs.
						setting.setPaperSpec(text);
					} else if ("套打纸张".equalsIgnoreCase(elemName)
							|| "纸张尺寸".equalsIgnoreCase(elemName)) {
						String width = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						String height = sheet.getCell(col0 + 2, row)
								.getContents().trim();
						// Both width and height must be filled, or no paper size is recorded.
						if (com.dc.bicenter.frontend.report.freereport.StringUtil
								.isNullOrBlank(width)
								|| com.dc.bicenter.frontend.report.freereport.StringUtil
										.isNullOrBlank(height)) {

						} else {
							// Each size goes through PtUtil.toPts; unreadable text ends the read
							// with an exception naming that text.
							int w = validtePaperForm(width);
							int h = validtePaperForm(height);
							partPaper = new PrintSetting.PaperSetting();
							partPaper.size = new Rectangle(0, 0, w, h);

							// The raw texts form the name: width W and height H give "(W * H)".
							partPaper.paperName = String.format("(%s * %s)",
									width, height);
						}
					} else if ("左页边距".equalsIgnoreCase(elemName)) {
						String unit = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						// The margin value comes from col0+2; text that is not a number throws
						// NumberFormatException and stops the read.
						double val = Double.parseDouble(sheet
								.getCell(col0 + 2, row).getContents().trim());
						left = val;
					} else if ("右页边距".equalsIgnoreCase(elemName)) {
						String unit = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						double val = Double.parseDouble(sheet
								.getCell(col0 + 2, row).getContents().trim());
						right = val;
					} else if ("上页边距".equalsIgnoreCase(elemName)) {
						String unit = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						double val = Double.parseDouble(sheet
								.getCell(col0 + 2, row).getContents().trim());
						top = val;
					} else if ("下页边距".equalsIgnoreCase(elemName)) {
						String unit = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						double val = Double.parseDouble(sheet
								.getCell(col0 + 2, row).getContents().trim());
						bottom = val;
					} else if ("是否分页".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						baseInfo.put(elemName, text);// to base info map
						setting.setPagging(isTrue(text));
					} else if ("打印页码".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						setting.setPrintPageNo(isTrue(text));
					} else if ("每页打印列表头".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						setting.setPrintGridColHeaderPerPage(isTrue(text));
					} else if ("每页打印标题".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						setting.setPrintTitlePerPage(isTrue(text));
					} else if ("每页打印章节标题".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						setting.setPrintSectionTitlePerPage(isTrue(text));
					} else if ("每页打印表头".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						setting.setPrintGridHeaderPerPage(isTrue(text));
					} else if ("每页打印表尾".equalsIgnoreCase(elemName)) {
						String text = sheet.getCell(col0 + 1, row)
								.getContents().trim();
						setting.setPrintGridFooterPerPage(isTrue(text));
					}
				} else {
					// The family in col0+1 and the size in col0+2 fall back to the current font's
					// family and size when blank; a size that is not an integer throws.
					Font df = this.defaultFonts.get(fontKey);
					String familyText = sheet.getCell(col0 + 1, row)
							.getContents().trim();
					if (com.dc.bicenter.frontend.report.freereport.StringUtil
							.isNullOrBlank(familyText))
						familyText = df.getFamily();

					String text = sheet.getCell(col0 + 2, row).getContents()
							.trim();
					int fontSize = df.getSize();
					if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(text)) {
						fontSize = Integer.parseInt(text);
					}
					// The replacement is always PLAIN, so an overridden title font loses the bold
					// style of its default.
					this.defaultFonts.put(fontKey, new Font(familyText,
							Font.PLAIN, fontSize));
				}

			} else {
				// Searches for the header only until it is found; rows before it are ignored.
				col0 = findColumnIndex(sheet, row, "报表打印属性");
			}

		}
		// Margins are written even when the sheet had no margin rows, which sets them to 1.
		this.printSetting.getMarginSetting().setLeft(left);
		this.printSetting.getMarginSetting().setTop(top);
		this.printSetting.getMarginSetting().setRight(right);
		this.printSetting.getMarginSetting().setBottom(bottom);

		// For a "套打" spec with a size row, the part paper's name becomes "套打(W * H)" and replaces
		// the spec in both places. Without a size row, partPaperSetting stays null.
		if (setting.getPaperSpec().indexOf("套打") >= 0) {
			this.partPaperSetting = partPaper;
			if (this.partPaperSetting != null) {
				this.partPaperSetting.paperName = "套打"
						+ this.partPaperSetting.paperName;
				setting.setPaperSpec(this.partPaperSetting.paperName);
				this.baseInfo.put("打印规格", this.partPaperSetting.paperName);
			}
		} else if (setting.getPaperSpec().indexOf("自定义") >= 0
				&& partPaper != null) {
			setting.setPaperSpec("自定义" + partPaper.paperName);
			this.baseInfo.put("打印规格", setting.getPaperSpec());
		}

	}

	/**
	 * Optional sheet. The "属性" header fixes col0, and the rows up to "补充说明" add name/value pairs
	 * to baseInfo.
	 */
	private void readOtherSettings(jxl.Workbook wb) {
		Sheet sheet = wb.getSheet("其它设置");
		if (sheet == null)
			return;

		int col0 = -1;

		for (int row = 0; row < sheet.getRows(); row++) {
			int col = findColumnIndex(sheet, row, "补充说明");
			if (col >= 0)
				break;

			if (col0 >= 0) {
				String propName = sheet.getCell(col0, row).getContents().trim();
				String propValue = sheet.getCell(col0 + 1, row).getContents()
						.trim();
				if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(propName)) {
					baseInfo.put(propName, propValue);
				}
			} else {
				// findColumnIndex needs the whole trimmed text to equal "属性", so a cell such as
				// "报表属性" does not match.
				col0 = findColumnIndex(sheet, row, "属性");
			}

		}

	}

	/**
	 * Any conversion failure becomes a BicenterException that quotes the offending text.
	 */
	protected int validtePaperForm(String text) {
		try {
			return PtUtil.toPts(text, null, null);
		} catch (Exception e) {
			throw new BicenterException(String.format("套打纸张长宽定义出错: %s",
					new Object[] { text }));
		}
	}

	/**
	 * Maps each print font label to a defaultFonts key; "" means the row is not a font row.
	 */
	protected String getPrintKeyMap(String text) {

		if ("标题字体".equalsIgnoreCase(text)) {
			return "title";
		}
		if ("副标题字体".equalsIgnoreCase(text)) {
			return "subtitle";
		}

		if ("章节标题字体".equalsIgnoreCase(text)) {
			return "sectionTitle";
		}
		if ("章节头字体".equalsIgnoreCase(text)) {
			return "sectionHeader";
		}
		if ("表头字体".equalsIgnoreCase(text)) {
			return "gridHeader";
		}
		if ("表内文本字体".equalsIgnoreCase(text)) {
			return "gridContent";
		}

		if ("表尾字体".equalsIgnoreCase(text)) {
			return "gridFooter";
		}
		if ("章节尾字体".equalsIgnoreCase(text)) {
			return "sectionFooter";
		}
		return "";
	}

	/**
	 * A missing header gives -1 and no exception.
	 */
	protected int getColIdx1(Map<String, Integer> colMap, String colKey) {
		Integer col = colMap.get(colKey);
		if (col != null)
			return col.intValue();
		return -1;
	}

	/**
	 * A missing header throws, except for "依赖关系" and "用法", which give -1 so that callers can treat
	 * them as optional.
	 */
	protected int getColIdx(Map<String, Integer> colMap, String colKey) {
		Integer col = colMap.get(colKey);
		if (col != null)
			return col.intValue();

		if ("依赖关系".equalsIgnoreCase(colKey)
				|| "用法".equalsIgnoreCase(colKey))
			return -1;

		throw new BicenterException(String.format(
				"表样定义出错，'查询定义'标签页 中 列名 '%s' 不存在！", colKey));
	}

	/**
	 * Optional sheet. The first pass reads the cell right of "数据源" and "回写表名", and the first label
	 * found in a row ends that row's scan. The second pass maps each field row to a MapDefine.
	 */
	private void readWritebackSettings(jxl.Workbook wb) {
		String modelColH = "字段名";
		String mapTypeH = "映射类型";
		String mapValH = "映射内容";
		String dataTypeH = "数据类型";// 参数类型
		String dataFormatH = "数据格式";
		String getPolicyH = "取值策略";
		String usageH = "用法";

		Sheet sheet = wb.getSheet("回写设置");
		if (sheet == null)
			return;
		String dataSrc = null;
		String tableName = null;
		boolean isFieldDef = false;
		for (int row = 0; row < sheet.getRows(); row++) {
			for (int col = 0; col < sheet.getColumns(); col++) {
				Cell cel = sheet.getCell(col, row);
				if ("数据源".equalsIgnoreCase(cel.getContents().trim())) {
					dataSrc = sheet.getCell(col + 1, row).getContents().trim();
					break;
				} else if ("回写表名".equalsIgnoreCase(cel.getContents().trim())) {
					tableName = sheet.getCell(col + 1, row).getContents()
							.trim();
					break;
				}
			}
			if (isFieldDef)
				break;
		}
		this.writebackDef = new WritebackDefine();
		this.writebackDef.setDataSrc(dataSrc);
		this.writebackDef.setTableName(tableName);

		Map<String, Integer> colMap = new HashMap<>();
		for (int row = 0; row < sheet.getRows(); row++) {

			if (colMap.size() > 0) {
				// "映射类型", "映射内容", "数据类型" and "取值策略" are required through getColIdx, so a missing
				// header throws on the first field row; "用法" is optional.
				int col = getColIdx(colMap, modelColH);
				if (col < 0)
					continue;
				Cell cel = sheet.getCell(col, row);
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(cel
						.getContents()))
					continue;

				String field = sheet
						.getCell(getColIdx(colMap, modelColH), row)
						.getContents().trim();
				String mapType = sheet
						.getCell(getColIdx(colMap, mapTypeH), row)
						.getContents().trim();
				WritebackDefine.MapDefine def = new WritebackDefine.MapDefine();
				def.setMapType(mapType);
				def.setVal(sheet.getCell(getColIdx(colMap, mapValH), row)
						.getContents().trim());

				def.setValType(sheet.getCell(getColIdx(colMap, dataTypeH), row)
						.getContents().trim());
				if (colMap.containsKey(usageH))
					def.setUsage(sheet.getCell(getColIdx(colMap, usageH), row)
							.getContents().trim());
				def.setGetValPolicy(sheet
						.getCell(getColIdx(colMap, getPolicyH), row)
						.getContents().trim());
				def.setField(field);

				// Mappings are keyed by the field name from the "字段名" column.
				this.writebackDef.addFieldMappingMap(field, def);

			} else if (colMap.size() <= 0) {

				for (int col = 0; col < sheet.getColumns(); col++) {
					Cell cel = sheet.getCell(col, row);
					String val = cel.getContents();
					if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(val))
						continue;
					if ("映射类型".equalsIgnoreCase(val)) {
						colMap.put("映射类型", col);
					} else if ("映射内容".equalsIgnoreCase(val)) {
						colMap.put("映射内容", col);
					} else if ("数据类型".equalsIgnoreCase(val)) {
						colMap.put("数据类型", col);
					} else if ("数据格式".equalsIgnoreCase(val)) {
						colMap.put("数据格式", col);
					} else if ("字段名".equalsIgnoreCase(val)) {
						colMap.put("字段名", col);
					} else if ("用法".equalsIgnoreCase(val)) {
						colMap.put("用法", col);
					} else if ("取值策略".equalsIgnoreCase(val)) {
						colMap.put("取值策略", col);
					}
				}
			}
		}

	}

	/**
	 * Optional sheet. The first pass reads the data source and table names from the cell right of
	 * each label, and stops at the row holding "字段名". The second pass maps fields to variables.
	 */
	private void readStorageSettings(jxl.Workbook wb) {
		String modelColH = "字段名";
		String varNameH = "变量名";
		String dataTypeH = "数据类型";// 参数类型
		String dataFormatH = "数据格式";

		Sheet sheet = wb.getSheet("存储定义");
		if (sheet == null)
			return;
		String dataSrc = null;
		String tableName = null;
		String modifyTable = null;
		boolean isFieldDef = false;
		for (int row = 0; row < sheet.getRows(); row++) {
			for (int col = 0; col < sheet.getColumns(); col++) {
				Cell cel = sheet.getCell(col, row);
				if ("数据源".equalsIgnoreCase(cel.getContents().trim())) {
					dataSrc = sheet.getCell(col + 1, row).getContents().trim();
					break;
				} else if ("报表存储表名".equalsIgnoreCase(cel.getContents().trim())) {
					tableName = sheet.getCell(col + 1, row).getContents()
							.trim();
					break;
				} else if ("补录数据表名".equalsIgnoreCase(cel.getContents().trim())) {
					modifyTable = sheet.getCell(col + 1, row).getContents()
							.trim();
					break;
				} else if ("字段名".equalsIgnoreCase(cel.getContents().trim())) {
					isFieldDef = true;
					break;
				}
			}
			if (isFieldDef)
				break;
		}

		// Each storage definition exists only if its table label was found, and both share the
		// same data source.
		if (tableName != null) {
			this.reportStoreDef = new DbStorageDefine();
			this.reportStoreDef.setDataSrc(dataSrc);
			this.reportStoreDef.setTableName(tableName);
		}

		if (modifyTable != null) {
			this.modifyStoreDef = new DbStorageDefine();
			this.modifyStoreDef.setDataSrc(dataSrc);
			this.modifyStoreDef.setTableName(modifyTable);
		}

		Map<String, Integer> colMap = new HashMap<>();
		for (int row = 0; row < sheet.getRows(); row++) {

			if (colMap.size() > 0) {
				int col = getColIdx(colMap, modelColH);
				if (col < 0)
					continue;
				Cell cel = sheet.getCell(col, row);
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(cel
						.getContents()))
					continue;

				String field = sheet
						.getCell(getColIdx(colMap, modelColH), row)
						.getContents().trim();
				// The same ParamDefine instance is added to both storage definitions when both
				// exist.
				ParamDefine def = new ParamDefine();
				def.setName(cel.getContents().trim());
				// "变量名", "数据类型" and "数据格式" are required headers through getColIdx.
				def.setVarName(sheet.getCell(getColIdx(colMap, varNameH), row)
						.getContents().trim());
				def.setDataType(sheet.getCell(getColIdx(colMap, dataTypeH), row)
						.getContents().trim());
				def.setDataFormat(sheet
						.getCell(getColIdx(colMap, dataFormatH), row)
						.getContents().trim());

				if (reportStoreDef != null)
					reportStoreDef.addFieldVarMap(field, def);

				if (modifyStoreDef != null)
					modifyStoreDef.addFieldVarMap(field, def);

			} else if (colMap.size() <= 0) {

				for (int col = 0; col < sheet.getColumns(); col++) {
					Cell cel = sheet.getCell(col, row);
					String val = cel.getContents();
					if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(val))
						continue;
					if (varNameH.equalsIgnoreCase(val)) {
						colMap.put(varNameH, col);
					} else if (dataTypeH.equalsIgnoreCase(val)) {
						colMap.put(dataTypeH, col);
					} else if (dataFormatH.equalsIgnoreCase(val)) {
						colMap.put(dataFormatH, col);
					} else if (modelColH.equalsIgnoreCase(val)) {
						colMap.put(modelColH, col);
					}
				}
			}
		}

	}

	/**
	 * Required sheet. The first pass turns each row named under "条件名称" into a parameter or a
	 * validator. The second pass finds "界面布局" and records the input layout rows in paramsLines.
	 */
	protected void readParamsDefineSheet(jxl.Workbook wb) {
		String paramNameH = "条件名称";// key of name
		String varNameH = "变量名";// variables
		String dataTypeH = "数据类型";// 参数类型
		String dataFmtH = "数据格式";
		String displayNameH = "显示变量名";// 显示名称
		String defaultH = "默认值";// 参数默认值
		String inputCtrlH = "录入控件";// 录入方式
		String inputCtrlAttrH = "控件属性";// 控件属性
		String disableH = "只读";
		String inputScopeH = "取值范围";
		String usageH = "用法";
		String dependsH = "依赖关系";
		String inputOptH = "输入说明";

		Sheet sheet = wb.getSheet("查询条件");
		if (sheet == null)
			throw new BicenterException("查询条件标签不存在");

		Map<String, Integer> colMap = new HashMap<>();
		for (int row = 0; row < sheet.getRows(); row++) {

			if (colMap.size() > 0) {
				int col = getColIdx(colMap, paramNameH);
				if (col < 0)
					continue;
				Cell cel = sheet.getCell(col, row);
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(cel
						.getContents()))
					continue;

				ParamDefine def = new ParamDefine();
				def.setName(cel.getContents().trim());
				// Every header read through getColIdx here except "依赖关系" and "用法" must exist, or
				// the first data row throws.
				def.setVarName(sheet.getCell(getColIdx(colMap, varNameH), row)
						.getContents().trim());

				def.setDataType(sheet.getCell(getColIdx(colMap, dataTypeH), row)
						.getContents().trim());

				def.setDataFormat(sheet.getCell(getColIdx(colMap, dataFmtH), row)
						.getContents().trim());

				def.setVarCapName(sheet.getCell(getColIdx(colMap, displayNameH), row)
						.getContents().trim());
				def.setInput(sheet.getCell(getColIdx(colMap, inputCtrlH), row)
						.getContents().trim());
				def.setInputScope(sheet
						.getCell(getColIdx(colMap, inputScopeH), row)
						.getContents().trim());

				def.setDefaultVal(sheet
						.getCell(getColIdx(colMap, defaultH), row).getContents()
						.trim());
				def.setInputOption(sheet
						.getCell(getColIdx(colMap, inputOptH), row)
						.getContents().trim());

				// "依赖关系" and "用法" are read only when their header was found in a column above 0.
				if (getColIdx(colMap, dependsH) > 0)
					def.setDepends(sheet
							.getCell(getColIdx(colMap, dependsH), row)
							.getContents().trim());

				if (getColIdx(colMap, usageH) > 0)
					def.setUsage(sheet.getCell(getColIdx(colMap, usageH), row)
							.getContents().trim());

				if (colMap.containsKey(inputCtrlAttrH)) {
					def.setInputCtrlAttrs(sheet
							.getCell(getColIdx(colMap, inputCtrlAttrH), row)
							.getContents().trim());
				}
				if (colMap.containsKey(disableH)) {
					def.setDisableCondition(sheet
							.getCell(getColIdx(colMap, disableH), row)
							.getContents().trim());
				}

				// A "录入校验" row becomes a validator built from its name, input scope and default
				// value, and is not added to params.
				if ("录入校验".equalsIgnoreCase(def.getUsage())) {
					InputValidatorDefine validateDef = new InputValidatorDefine(
							def.getName(), def.getInputScope(),
							def.getDefaultVal());
					this.validators.put(def.getName(), validateDef);
				} else {
					this.params.put(def.getName(), def);
					// A "数据转换" parameter whose scope splits into more than one item on ASCII or
					// full-width commas marks the report as multi-unit: "元,万元" gives 2 items, so
					// hasMultiUnit becomes true.
					if ("数据转换".equalsIgnoreCase(def.getUsage())
							&& def.inputScope.split("[,，，]").length > 1) {
						hasMultiUnit = true;
					}
				}
			} else if (colMap.size() <= 0) {
				for (int col = 0; col < sheet.getColumns(); col++) {
					Cell cel = sheet.getCell(col, row);
					String val = cel.getContents();
					if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(val))
						continue;

					if (paramNameH.equalsIgnoreCase(val)) {
						colMap.put(paramNameH, col);
					} else if (varNameH.equalsIgnoreCase(val)) {
						colMap.put(varNameH, col);
					} else if (dataTypeH.equalsIgnoreCase(val)) {
						colMap.put(dataTypeH, col);
					} else if (dataFmtH.equalsIgnoreCase(val)) {
						colMap.put(dataFmtH, col);
					} else if (displayNameH.equalsIgnoreCase(val)) {
						colMap.put(displayNameH, col);
					} else if (defaultH.equalsIgnoreCase(val)) {
						colMap.put(defaultH, col);
					} else if (inputCtrlH.equalsIgnoreCase(val)) {
						colMap.put(inputCtrlH, col);
					} else if (inputCtrlAttrH.equalsIgnoreCase(val)) {
						colMap.put(inputCtrlAttrH, col);
					} else if (disableH.equalsIgnoreCase(val)) {
						colMap.put(disableH, col);
					} else if (inputScopeH.equalsIgnoreCase(val)) {
						colMap.put(inputScopeH, col);
					} else if (usageH.equalsIgnoreCase(val)) {
						colMap.put(usageH, col);
					} else if (dependsH.equalsIgnoreCase(val)) {
						colMap.put(dependsH, col);
					} else if (inputOptH.equalsIgnoreCase(val)) {
						colMap.put(inputOptH, col);
					}
				}
			}
		}

		// Every row after the one holding "界面布局" becomes a layout line.
		boolean readTag = false;
		for (int row = 0; row < sheet.getRows(); row++) {

			if (readTag) {
				// read the merged cells
				Range[] rangs = sheet.getMergedCells();
				// Looks two rows ahead, or at the current row near the end, and stops once that
				// cell in the "条件名称" column reads "条件名称".
				int r = row + 2;
				if (r >= sheet.getRows())
					r = row;
				Cell c1 = sheet.getCell(
						colMap.get(paramNameH).intValue() + 0, r);
				if (paramNameH.equalsIgnoreCase(c1.getContents().trim()))
					break;

				StringBuilder sb = new StringBuilder();
				for (int col = 0; col < sheet.getColumns(); col++) {
					Cell cel = sheet.getCell(col, row);
					String text = cel.getContents().trim();
					if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(text))
						continue;

					if (sb.length() > 0)
						sb.append(",");
					sb.append(text);
					// A merge is recorded as its column span minus one: a cell merged over 3
					// columns next to cell B gives "A;2,B".
					Range rang = findMergedRange(cel, rangs);
					if (rang != null) {
						int width = rang.getBottomRight().getColumn()
								- rang.getTopLeft().getColumn();
						if (width > 0)
							sb.append(";" + width);
					}
				}
				if (sb.length() > 0)
					this.paramsLines.add(sb.toString());
			} else {
				for (int col = 0; col < sheet.getColumns(); col++) {
					String text = sheet.getCell(col, row).getContents().trim();
					if ("界面布局".equalsIgnoreCase(text)) {
						readTag = true;
					}
				}
			}
		}

	}

	/**
	 * Reads the same sheet as readSqlDefineSheet; null when that sheet is missing.
	 */
	protected SqlExpressionManager readSqlExpressionDefineSheet(jxl.Workbook wb) {
		Sheet sheet = wb.getSheet(sqlDefine);
		SqlExpressionManager man = null;
		if (sheet != null) {
			man = readSqlExpressions(sheet);
		}
		return man;
	}

	/**
	 * Null when the sheet is missing, which leaves sqlMan null for the layout read.
	 */
	protected SqlDefineManager readSqlDefineSheet(jxl.Workbook wb) {
		Sheet sheet = wb.getSheet(sqlDefine);
		SqlDefineManager man = null;
		if (sheet != null) {
			man = readSqlDefines(sheet);
		}
		return man;
	}

	/**
	 * Tries layoutDefine first and then "表样定义"; the sheet is required.
	 */
	private void readLayoutSheet(jxl.Workbook wb, SqlDefineManager sqlDefineMan) {
		// name of sheet define

		Sheet sheet = wb.getSheet(layoutDefine);

		if (sheet == null) {
			sheet = wb.getSheet("表样定义");
		}
		if (sheet == null)
			throw new BicenterException("标签页 " + layoutDefine + " 不存在！");

		readReportLayoutSheet(sheet, sqlDefineMan);
	}

	/**
	 * Each section reads from startRow and returns the next start row; a negative value ends the
	 * loop. At most 21 sections are read, numbered "0", "1" and so on in order.
	 */
	protected void readReportLayoutSheet(Sheet sheet,
			SqlDefineManager sqlDefineMan) {
		int startRow = 0;
		Range[] mergedCells = sheet.getMergedCells();
		int n = 0;

		while (startRow >= 0) {
			n++;
			if (n > 21)// max loop
				break;
			ReportSectionDefine sect = new ReportSectionDefine();
			sect.setId(Integer.toString(this.sections.size()));
			startRow = sect.readDefine(sheet, mergedCells, sqlDefineMan,
					params, startRow);

			// The report title and subtitle end up as those of the last section with a non-blank
			// value.
			if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(sect.title))
				this.setTitle(sect.title);
			if (!com.dc.bicenter.frontend.report.freereport.StringUtil
					.isNullOrBlank(sect.subtitle))
				this.setSubtitle(sect.subtitle);

			this.sections.add(sect);
		}
	}

	/**
	 * Scans every cell. A cell matching a header label updates that column index, and any other
	 * non-blank cell is taken as data for its column, so header and data rows can follow each
	 * other in the same scan.
	 */
	private SqlExpressionManager readSqlExpressions(Sheet sheet) {
		SqlExpressionManager man = new SqlExpressionManager();

		int col_query = -1;
		int col_queryDef = -1;
		int col_usage = -1;
		int col_dataSrc = -1;
		int col_dynaSel = -1;
		int col_rowsetGroup = -1;// 分组字段

		for (int row = 0; row < sheet.getRows(); row++) {
			String query = null;
			String queryDef = null;
			String usage = null;
			String dataSrc = null;
			String selector = null;
			String groupFields = null;

			for (int col = 0; col < sheet.getColumns(); col++) {

				Cell cel = sheet.getCell(col, row);
				String text = cel.getContents().trim();
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(text)) {

				} else if (text.equalsIgnoreCase("查询名称")) {
					col_query = col;
				} else if (text.equalsIgnoreCase("查询定义")) {
					col_queryDef = col;
				} else if (text.equalsIgnoreCase("用法")) {
					col_usage = col;
				} else if (text.equalsIgnoreCase("数据源")) {
					col_dataSrc = col;
				} else if (text.equalsIgnoreCase("选择参数")) {
					col_dynaSel = col;
				} else if (text.equalsIgnoreCase("分组字段")) {
					col_rowsetGroup = col;
				}

				else {

					if (col_query >= 0 && col_query == col) {
						query = text.trim();
					}
					if (col_queryDef >= 0 && col_queryDef == col) {
						queryDef = text.trim();
					}
					if (col_usage > 0 && col_usage == col) {
						usage = text.trim();
					}
					if (col_dataSrc > 0 && col_dataSrc == col) {
						dataSrc = text.trim();
					}
					if (col_dynaSel > 0 && col_dynaSel == col) {
						selector = text.trim();
					}
					if (col_rowsetGroup > 0 && col_rowsetGroup == col) {
						if (!com.dc.bicenter.frontend.report.freereport.StringUtil
								.isNullOrBlank(text.trim()))
							groupFields = text.trim();
					}
				}

			}

			// A row counts only if it has a query name. "前置处理" rows become pre-SQL; others become
			// query SQL, with an optional group.
			if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(query)) {
				if ("前置处理".equalsIgnoreCase(usage)) {
					man.addPreSql(createSqlExpressionDefine(query, queryDef,
							dataSrc, selector));
				} else {
					SqlExpressionDefine sd = createSqlExpressionDefine(query,
							queryDef, dataSrc, selector);
					if (groupFields != null) {
						// Group fields split on ASCII or full-width commas and are trimmed, with
						// empty parts dropped: "a, b,，c" gives a, b and c. The group is named
						// after the query and breaks by page.
						String[] fields = groupFields.trim().split("[,，]");
						RowsetGroupDefine g = new RowsetGroupDefine();
						g.setName(query);
						g.setSqlName(query);
						g.setBreakLine("page");
						for (String f : fields) {
							f = f.trim();
							if (f.length() > 0)
								g.getFields().add(f);
						}
						sd.addGroupDefine(g);
					}
					man.addQuerySql(sd);
				}
			}
		}

		return man;
	}

	/**
	 * Same cell scan and column rules as readSqlExpressions, but it builds SqlDefine objects.
	 */
	private SqlDefineManager readSqlDefines(Sheet sheet) {
		SqlDefineManager man = new SqlDefineManager();

		int col_query = -1;
		int col_queryDef = -1;
		int col_usage = -1;
		int col_dataSrc = -1;
		int col_dynaSel = -1;
		int col_rowsetGroup = -1;// 分组字段

		for (int row = 0; row < sheet.getRows(); row++) {
			String query = null;
			String queryDef = null;
			String usage = null;
			String dataSrc = null;
			String selector = null;
			String groupFields = null;
			for (int col = 0; col < sheet.getColumns(); col++) {

				Cell cel = sheet.getCell(col, row);
				String text = cel.getContents().trim();
				if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(text)) {

				} else if (text.equalsIgnoreCase("查询名称")) {
					col_query = col;
				} else if (text.equalsIgnoreCase("查询定义")) {
					col_queryDef = col;
				} else if (text.equalsIgnoreCase("用法")) {
					col_usage = col;
				} else if (text.equalsIgnoreCase("数据源")) {
					col_dataSrc = col;
				} else if (text.equalsIgnoreCase("选择参数")) {
					col_dynaSel = col;
				} else if (text.equalsIgnoreCase("分组字段")) {
					col_rowsetGroup = col;
				}

				else {

					if (col_query >= 0 && col_query == col) {
						query = text.trim();
					}
					if (col_queryDef >= 0 && col_queryDef == col) {
						queryDef = text.trim();
					}
					if (col_usage > 0 && col_usage == col) {
						usage = text.trim();
					}
					if (col_dataSrc > 0 && col_dataSrc == col) {
						dataSrc = text.trim();
					}
					if (col_dynaSel > 0 && col_dynaSel == col) {
						selector = text.trim();
					}
					if (col_rowsetGroup > 0 && col_rowsetGroup == col) {
						if (!com.dc.bicenter.frontend.report.freereport.StringUtil
								.isNullOrBlank(text.trim()))
							groupFields = text.trim();
					}
				}

			}

			if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(query)) {
				if ("前置处理".equalsIgnoreCase(usage)) {
					man.addPreSql(createSqlDefine(query, queryDef, dataSrc,
							selector));
				} else {
					man.addQuerySql(createSqlDefine(query, queryDef, dataSrc,
							selector));

					if (groupFields != null) {
						String[] fields = groupFields.trim().split("[,，]");
						RowsetGroupDefine g = new RowsetGroupDefine();
						g.setName("g");
						g.setSqlName(query);
						for (String f : fields) {
							f = f.trim();
							if (f.length() > 0)
								g.getFields().add(f);
						}
					}
				}
			}
		}

		return man;
	}

	/**
	 * Unless dependUserInfo is already true, scans every variable of every expression, and a
	 * var-type variable keyed "var.userId" sets the flag. The break leaves only the variable loop
	 * for the current expression.
	 */
	protected SqlExpressionDefine createSqlExpressionDefine(String query,
			String queryDef, String dataSrc, String selector) {
		SqlExpressionDefine def = new SqlExpressionDefine();
		def.setName(query);
		def.setSql(queryDef);
		def.setDataSrcName(dataSrc);
		def.setSelector(selector);

		if (!this.dependUserInfo) {
			Iterator<?> iterator = def.getExprStr().getExprs().iterator();
			while (iterator.hasNext()) {
				Expression cond = (Expression) iterator.next();
				for (Variable var : cond.getVariables()) {
					if (var.getType() == Variable.Type.var
							&& var.getKey().equalsIgnoreCase("var.userId")) {
						dependUserInfo = true;
						break;
					}
				}
			}
		}
		return def;
	}

	/**
	 * Copies the four values into a new SqlDefine with no user-info scan.
	 */
	protected SqlDefine createSqlDefine(String query, String queryDef,
			String dataSrc, String selector) {
		SqlDefine def = new SqlDefine();
		def.setName(query);
		def.setSql(queryDef);
		def.setDataSrcName(dataSrc);
		def.setSelector(selector);
		return def;
	}

	/**
	 * This class has no file type and returns null.
	 */
	@Override
	public FileType getFileType() {
		return null;
	}

	/**
	 * Joins the package name and the relative path: "pkg" or "pkg/" with "a/b.xls" gives
	 * "pkg/a/b.xls", and a blank package gives "a/b.xls". relativePath is set by readDefine, so an
	 * earlier call fails.
	 */
	public String getDefFileId() {
		String fileId = getRelativeFile().replace("\\", "/");
		if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(this.packageName))
			return fileId;
		return this.packageName
				+ (this.packageName.endsWith("/") ? "" : "/") + fileId;
	}

	private String getRelativeFile() {
		return this.relativePath;
	}

	/**
	 * Compares the cell by reference with each range's top-left cell, so only the top-left cell of
	 * a merge reports a range.
	 */
	private Range findMergedRange(Cell cel, Range[] rangs) {
		for (Range rang : rangs) {
			if (rang.getTopLeft() == cel)
				return rang;
		}
		return null;
	}

	/**
	 * XML reading does nothing for this definition.
	 */
	@Override
	public void readXml(Element element) {

	}

	/**
	 * No XML form; always returns null.
	 */
	@Override
	public Element toXml() {
		return null;
	}

	/**
	 * Returns null here; getVersion likewise returns 0.
	 */
	@Override
	public String getType() {
		return null;
	}

	@Override
	public int getVersion() {
		return 0;
	}

}
