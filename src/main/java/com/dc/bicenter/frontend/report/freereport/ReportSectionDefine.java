/*
 * Reads one section of a report template from a jxl Excel sheet and keeps the resulting
 * definition. readDefine finds the section's top-left cell (a cell comment whose JSON has
 * "header") and its bottom-right cell (a comment with "bottomRight"). Rows above the grid become
 * header or body lines, and rows below it become footer lines, each built as HtmlTableCell rows.
 * The column-header grid and the body grid are then converted into DataCell objects held in a
 * FreeReportDefineResultSet. JSON in cell comments drives per-cell properties such as SQL
 * bindings, hideIf rules, editability, row merging, access control and print attributes, and also
 * sets section-wide flags. Most getters depend on origin, bottomRight, topLeftDef and resultSet,
 * which only readDefine sets, so they are meaningful only after it has run.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.ParseException;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.result.CellCoordinate;
import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.Depend;
import com.dc.bicenter.frontend.report.result.DynaDataCellHolder;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.MultiDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.TopLeftHeaderStyle;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlElement;
import com.dc.bicenter.frontend.web.html.HtmlTableCell;
import com.dc.bicenter.frontend.web.html.HtmlUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.CellType;
import jxl.FormulaCell;
import jxl.Range;
import jxl.Sheet;
import jxl.biff.formula.FormulaException;
import jxl.format.Border;
import jxl.format.CellFormat;
import jxl.format.Font;
import jxl.format.Orientation;
import jxl.format.RGB;

/**
 * 单区块报表定义
 *
 */
public class ReportSectionDefine implements Serializable {
    private static final long serialVersionUID = 1L;
	/**
	 * Set by the first cell whose comment has isTitle true; while it is empty, later cells may
	 * still claim the title.
	 */
	String title = "";
	String subtitle = "";
	String id;
	
	/**
	 * Lines above the grid that come before or include a title/subtitle go to headerLines, the
	 * rest to bodyLines; footerLines are the rows below the grid, up to the next section.
	 */
	List<SectionFooterBlock> headerLines = new ArrayList<SectionFooterBlock>();
	List<SectionFooterBlock> bodyLines = new ArrayList<SectionFooterBlock>();
	List<SectionFooterBlock> footerLines = new ArrayList<SectionFooterBlock>();
	
	/**
	 * 列表头中非空的顶部单元格
	 */
	List<String> topHeaders = new ArrayList<String>();
	/**
	 *  列表头中非空的底部单元格
	 */
	List<String> bottomHeaders = new ArrayList<String>();
	
	/**
	 * 指定参数在否隐蔽某些列
	 */
	List<DataCell> hideIfCells = new LinkedList<DataCell>();
	
	
	/**
	 * 可编辑的单元格列表
	 */
	LinkedHashSet<String> editableCells = new LinkedHashSet<String>();
	/**
	 * Keyed by the same body-relative cell names as editableCells, so each editable cell has
	 * exactly one pattern, and re-adding a cell overwrites its pattern.
	 */
	LinkedHashMap<String, String> validatePatterns = new LinkedHashMap<String, String>();
	
	/**
	 * 各列打印宽度
	 */
	String printColWidths = "";

	/**
	 * Zero-based sheet column and row of the top-left marker cell; body coordinates are computed
	 * relative to it.
	 */
	SectionOrigin origin;
	/**
	 * Sheet coordinates (x = column, y = row) of the bottom-right marker, pushed out to the far
	 * corner of that cell's merge range when it starts one.
	 */
	Coordinate<Integer> bottomRight;
	/**
	 * Taken from the header JSON key "row" or "rowHeaderWidth", 0 when neither is present.
	 */
	int rowHeaderWidth;
	/**
	 * Number of sheet rows, starting at the origin row, that form the column header; the body grid
	 * starts right after them.
	 */
	int colHeaderHeight;
	
	/**
	 * 报表是否需要扩展
	 */
	boolean expandable = false;
	/**
	 * Set as soon as any cell comment carries an expandByCol key, whatever its value.
	 */
	boolean expandByCol = false;
	/**
	 * Set when any cell defines "print" or "printRow".
	 */
	boolean supportPartPrint = false;
	
	/**
	 * 是否有需访问控制的单元格
	 */
	boolean sensitive=false;
	/**
	 *  是否有合并行 
	 */
	boolean mergeRow = false;
	/**
	 * 是否有单元格定义了背景色
	 */
	boolean userdefHeaderBg = false;

	/**
	 * Holds the print-row definitions collected from cells, under keys "printDef0", "printDef1"
	 * and so on, which cells refer to through their printRowDef property.
	 */
	PrintAttributeManager printAttrMan = new PrintAttributeManager();

	/**
	 * Uncomputed template built by readDefine; getResultSet wraps it for each context.
	 */
	protected FreeReportDefineResultSet resultSet;
	
	/**
	 * Transient because JSONObject is not Serializable; writeObject and readObject carry it as its
	 * JSON text instead.
	 */
	protected transient JSONObject topLeftDef;

	/**
	 * Writes the default fields first, then the header JSON as a string (or null), so readObject
	 * must read in the same order.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
		out.writeObject(topLeftDef == null ? null : topLeftDef.toString());
	}

	/**
	 * Restores the default fields, then rebuilds topLeftDef from the string that writeObject
	 * appended after them.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		String json = (String) in.readObject();
		topLeftDef = json == null ? null : new JSONObject(json);
	}
	
	/**
	 * 返回报表结果集（尚未计算）
	 */
	public ReportResultSet getResultSet(IContext context) {
		// Builds a new FreeReportDefineResultSet from the template and the given context on each
		// call, so the template stored in resultSet is not itself evaluated.
		return new FreeReportDefineResultSet(resultSet, context);
	}

	
	public boolean isUserdefHeaderBg() {
		return userdefHeaderBg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	
	/**
	 * 获得需要隐藏的列 <列序号，需替换为的文本>
	 */
	public Map<Integer, String> getHideColIdxs(ParametersHolder context) {
		Map<Integer, String> hideIdx = new HashMap<Integer, String>();
		if (hideIfCells.size() > 0) {
			Map<DataCell, HideIfDefine> hideIfs = new HashMap<DataCell, HideIfDefine>();
			for (DataCell cell : hideIfCells) {
				HideIfDefine defn = HideIfDefine.parse(cell);
				if (defn.isHide(context)) {
					hideIfs.put(cell, defn);
				}
			}

			if (resultSet.getColHeader() != null) {
				for (int row = 0; row < resultSet.getColHeader().getRowNum(); row++) {
					// Running column index within this header row, advanced by each cell's
					// colspan.
					int cl = 0;
					for (DataCell cell : resultSet.getColHeader()
							.getCellRow(row)) {
						int colspan = colSpanOf(cell);
						if (hideIfs.containsKey(cell)) {
							for (int i = 0; i < colspan; i++) {
								hideIdx.put(cl + i, hideIfs.get(cell)
										.getReplaceVal());
							}
						}
						cl += colspan;
					}
				}
			}
		}
		return hideIdx;
	}

	public boolean needMergeRow() {
		return mergeRow;
	}
	
	public boolean hasSensitiveData() {
		return this.sensitive;
	}
	
	/**
	 * 获得设置了访问控制的单元格
	 */
	public List<DataCell> getSensitiveDatas() {
		List<DataCell> cellList = new LinkedList<DataCell>();
		for (int r = 0; r < resultSet.getCells().getRowNum(); r++) {
			for (int c = 0; c < resultSet.getCells().getColNum(); c++) {
				DataCell cell = resultSet.getDataCell(c, r);

				if (!StringUtil.isNullOrBlank(cell.getProperty("access.id"))) {
					cellList.add(cell);
				}
			}
		}

		return cellList;
	}

	/**
	 * 对于断行表，返回扩展定义
	 */
	public ExpandDefine getExpandDefine() {
		// Returns null unless a template has been read and the header JSON sets breakLine true;
		// the area runs from the origin to bottomRight.
		if (resultSet == null || !this.isBreakLine())
			return null;

		ExpandDefine defn = new ExpandDefine();
		defn
				.setTopLeft(new Coordinate<Integer>(this.origin.getCol(),
						this.origin.getRow(), 0));
		defn.setBottomRight(bottomRight);
		return defn;
	}

	public PrintAttributeManager getPrintAttrMan() {
		return printAttrMan;
	}

	public boolean isNeedExpand() {
		return expandable ? expandable : false;
	}

	public boolean isNeedExpandByCol() {
		return this.expandByCol;
	}

	public String[] getEditableCells() {
		return editableCells.toArray(new String[editableCells.size()]);
	}

	/**
	 * Returns patterns in the iteration order of editableCells, so entry i matches
	 * getEditableCells()[i].
	 */
	public String[] getEditableCellValidatePaterns() {
		if (this.validatePatterns == null)
			return new String[0];
		String[] rs = new String[validatePatterns.size()];
		int i = 0;
		for (String cn : editableCells) {
			rs[i++] = this.validatePatterns.get(cn);
		}
		return rs;
	}

	/**
	 * 获得可编辑单元格的公式定义
	 */
	public String[] getEditableCellDefs() {
		String[] rs = new String[editableCells.size()];
		int i = 0;
		for (String cn : editableCells) {
			Coordinate<Integer> cds = CellCoordinate.getCoordinate(cn);
			DataCell dc = resultSet.getCells().getCell(cds.getX(), cds.getY());
			rs[i++] = dc.getFormatedValue().replace("'", "")
					.replace("'", "");
		}
		return rs;
	}

	public boolean isSupportPartPrint() {
		return this.supportPartPrint;
	}

	public String getPrintColWidths(ParametersHolder context) {
		// Hidden widths only apply when parameters are given and some cell has a hideIf rule;
		// otherwise the configured string comes back unchanged.
		if(context!=null && this.hideIfCells.size()>0) {
		  String[] defns= new String[resultSet.getDataColCount()];
		  // Widths may be separated by an ASCII or a full-width comma.
		  String[] widths = this.printColWidths.split("[,，]");
		 
		  Set<Integer> hides = getHideColIdxs(context).keySet();
		  // One entry per data column: "0" for a hidden column, otherwise the configured width, or
		  // an empty entry past the end of the list. Example: widths "10,20,30", four data
		  // columns, column 1 hidden, gives "10,0,30,".
		  for(int i=0;i<defns.length;i++) {
			  if(hides.contains(i)) {
				defns[i]="0";
			  } else {
				  if(i< widths.length) defns[i]=widths[i];
				  else defns[i] = "";
			  }
		  }
		  
		  StringBuilder sb = new StringBuilder();
		  for(String s: defns) {
			  sb.append(s).append(",");
		  }
		  // Drops the trailing comma added after the last entry.
		  sb.setLength(sb.length()-1);
		  return sb.toString();
		  
		} else {
			return this.printColWidths;
		}	
	}

	/**
	 * True when the header JSON has colOrder or colOrderCaption; any failure, such as no header
	 * object, counts as false.
	 */
	public boolean hasColSerialNo() {
		try {
			JSONObject headerDefn = (JSONObject) topLeftDef.getJSONObject("header");
			return headerDefn.has("colOrder") || headerDefn.has("colOrderCaption");
		} catch(Exception ee) {
			return false;
		}
	}
	
	/**
	 * Same test as hasColSerialNo, for the rowOrder or rowOrderCaption keys.
	 */
	public boolean hasRowSerialNo() {
		try {
			JSONObject headerDefn = (JSONObject) topLeftDef.getJSONObject("header");
			return headerDefn.has("rowOrder") || headerDefn.has("rowOrderCaption");
		} catch(Exception ee) {
			return false;
		}
	}
	/**
	 * A breakLine value that is not a boolean fails the cast inside readJSONField; that is caught
	 * and counts as false, like a missing header.
	 */
	public boolean isBreakLine() {
		try {
			JSONObject headerDefn = (JSONObject) topLeftDef.getJSONObject("header");

			return readJSONField(headerDefn, "breakLine", false);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * jxl rows are zero-based, while A1-style names are one-based, hence the +1.
	 */
	public String getCellName(Cell cell) {
		return CellCoordinate
				.getAlphabet(new Coordinate<Integer>(cell.getColumn(), cell
						.getRow() + 1, 0));
	}

	/**
	 * 分析是否开始一个新的区块
	 * 
	 * @param sheet
	 * @param row
	 * @return
	 */
	public boolean isNewSection(Sheet sheet, int row) {
		for (int col = 0; col < sheet.getColumns(); col++) {
			Cell cell = sheet.getCell(col, row);
			JSONObject json = parseComments(cell);
			if (json != null) {
				return json.has("section");
			}
		}
		return false;
	}

	/**
	 * 从excel定义文件读取报表表样定义,并生成本报表方案
	 * 
	 * @return 下一区块的起始行，无则为-1
	 */
	@SuppressWarnings("unchecked")
	public int readDefine(Sheet sheet, Range[] mergedCells,
			SqlDefineManager manager, Map<String, ParamDefine> parameters,
			int startRow) {
		int nextSectionRow = -1;
		try {
			if (mergedCells == null)
				mergedCells = sheet.getMergedCells();
			Cell topLeftCell = this.getTopLeftCell(sheet, startRow);
			origin = new SectionOrigin(topLeftCell.getColumn(), topLeftCell
					.getRow());

			// The bottom-right search only looks at rows from the origin row downward.
			bottomRight = findBottomRight(sheet, mergedCells, origin.getRow());

			// 1、分析区块头和脚（头和脚可含标题标志）
			List<SectionFooterBlock> lines = new LinkedList<SectionFooterBlock>();
			int lastHeaderLine = 0;
			// Covers rows from startRow up to two rows above the origin; the row directly above
			// the origin is captured separately as topHeaders.
			for (int r = startRow; r < origin.getRow() - 1; r++) {
				lines.add(createSectionLine(sheet, mergedCells, r));
				// Title and subtitle stay set once found, so lastHeaderLine ends equal to the
				// number of lines whenever either appears in these rows, and 0 otherwise.
				if (!StringUtil.isNullOrBlank(this.title)) {
					lastHeaderLine = r - startRow + 1;
				}

				if (!StringUtil.isNullOrBlank(this.subtitle)) {
					lastHeaderLine = r - startRow + 1;
				}
			}

			if (lastHeaderLine > 0) {
				for (int r = 0; r < lastHeaderLine; r++) {
					headerLines.add(lines.get(r));
				}
			}
			if (lastHeaderLine < lines.size())
				this.bodyLines.addAll(lastHeaderLine, lines);

			// Footer rows start two rows below the grid, because the row right below it is
			// captured as bottomHeaders. They stop at the next section's marker row, which becomes
			// the return value.
			for (int r = bottomRight.getY() + 2; r < sheet.getRows(); r++) {
				if (isNewSection(sheet, r)) {
					nextSectionRow = r;
					break;
				}
				footerLines.add(createSectionLine(sheet, mergedCells, r));
			}

			// Removes blank footer lines from the end only; blank lines between non-blank ones
			// stay.
			for (int r = footerLines.size() - 1; r >= 0; r--) {
				if (footerLines.get(r).isBlank()) {
					footerLines.remove(r);
				} else
					break;
			}
			final int colCount = sheet.getColumns();
			final int rowCount = sheet.getRows();

			// The header object is required; if it is missing, getJSONObject throws, and the outer
			// catch wraps that as a load error.
			final JSONObject headerDefn = (JSONObject) topLeftDef
					.getJSONObject("header");

			if (headerDefn.has("row")) {
				this.rowHeaderWidth = headerDefn.getInt("row");
			} else if (headerDefn.has("rowHeaderWidth")) {
				this.rowHeaderWidth = headerDefn.getInt("rowHeaderWidth");
			} else
				this.rowHeaderWidth = 0;

			if (headerDefn.has("col")) {
				this.colHeaderHeight = headerDefn.getInt("col");
			} else if (headerDefn.has("colHeaderHeight")) {
				this.colHeaderHeight = headerDefn.getInt("colHeaderHeight");
			} else
				this.colHeaderHeight = 0;

			// The column header must leave at least one row below it; the check counts rows from
			// the origin to the end of the sheet.
			if (colHeaderHeight >= rowCount - this.origin.getRow()) {
				throw new BicenterException("表样定义错误：列表头高度超出报表高度！");
			}

			printColWidths = ((String) readJSONField(this.topLeftDef,
					"printColWidths", "")).trim()
					.toLowerCase();
			// The parsed widths are not kept; only the lowercased, trimmed string is stored.
			if (printColWidths.length() > 0) {
				PrintableReportPage.parsePrintColWidths(printColWidths);
			}

			// 可编辑区域
			if (topLeftDef.has("editableAreas")) {
				JSONArray editableAreas = topLeftDef
						.getJSONArray("editableAreas");
				for (int i = 0; i < editableAreas.length(); i++) {
					String area = editableAreas.getString(i).trim();

					this.addEditableCell(area, readJSONField(topLeftDef,
							"validatePattern", "number"));
				}
			}

			// 列表头
			for (int col = 0; col < colCount; col++) {
				String content = null;
				// The row above the origin counts as a top header only when it belongs to this
				// section, that is, when it is not above startRow.
				if (this.origin.getRow() - 1 >= startRow) {
					Cell cell = sheet.getCell(col, this.origin.getRow() - 1);
					content = cell.getContents();
					if (!StringUtil.isNullOrBlank(content)) {
						this.topHeaders.add(content);
					}
				}

				if (this.bottomRight.getY() < rowCount - 1) {
					Cell cell = sheet.getCell(col, this.bottomRight.getY() + 1);
					content = cell.getContents();
					if (!StringUtil.isNullOrBlank(content)) {
						this.bottomHeaders.add(content);
					}
				}
			}

			final int width = this.bottomRight.getX() - this.origin.getCol();
			final int oriRow = this.origin.getRow();
			final int oriCol = this.origin.getCol();

			DynaDataCellHolder colHeaders = null;
			// 动态单元格的列表头
			if (this.colHeaderHeight > 0) {
				colHeaders = new DynaDataCellHolder(width, colHeaderHeight);

				for (int row = oriRow; row < oriRow + this.colHeaderHeight; row++) {
					for (int col = oriCol; col <= this.bottomRight.getX(); col++) {
						Cell jxlCell = sheet.getCell(col, row);
						try {
							DataCell cell = createDataCell(sheet, jxlCell,
									parameters, mergedCells, manager, col
											- oriCol, row - oriRow);
							colHeaders.setCell(col - oriCol, row - oriRow, cell);

							// 分析列表头是否定义了背景色
							if(!this.userdefHeaderBg) {
								String style = cell.getProperty("style");
								if (style != null
										&& style.indexOf("background") >= 0) {
									this.userdefHeaderBg = true;
								}
							}

							// A horizontally merged cell puts the same DataCell object into every
							// column it covers, then skips those columns. Example: a merge over
							// columns B to D gives mcol 2, so offsets 0, 1 and 2 get the cell and
							// the loop continues at E. Rows covered by a vertical merge are still
							// read as separate cells.
							int mcol = 0;
							Range range = findMergeRange(jxlCell, mergedCells);
							if (range != null) {
								mcol = range.getBottomRight().getColumn()
										- range.getTopLeft().getColumn();
							}

							for (int i = 0; i < mcol; i++) {
								colHeaders.setCell(col - oriCol + i + 1, row
										- oriRow, cell);
							}

							col = col + mcol;
						} catch (Exception ee) {
							throw new BicenterException(String.format(
									"单元格 %s 定义出错：%s！", CellCoordinate
											.getAlphabet(new Coordinate<Integer>(
													col, row + 1, 0)), jxlCell
											.getContents()), ee);
						}
					}
				}
			}

			// 读取报表表体
			Map<Integer, String> allRowsBackgroundColors = new HashMap<Integer, String>(); // 部分单元格有背景色
			int oheight = this.bottomRight.getY() - this.origin.getRow()
					- this.colHeaderHeight;
			DynaDataCellHolder otherCells = new DynaDataCellHolder(width,
					oheight);

			// Body cells are addressed relative to the first row after the column header, which is
			// the same offset covertCellCoordinate applies to formula references.
			int otherRow = this.origin.getRow() + this.colHeaderHeight;
			int otherCol = this.origin.getCol();

			for (int row = otherRow; row <= this.bottomRight.getY(); row++) {
				String currRowBkcolors = null; // 当前行多列有背景色
				for (int col = otherCol; col <= this.bottomRight.getX(); col++) {
					Cell jxlCell = sheet.getCell(col, row);

					// Only the first column of each body row is checked for a row-wide
					// otherBackgroundColors setting, which then applies to every cell of that row.
					if (otherCol == this.origin.getCol()
							&& col == otherCol) { // 行表头
						JSONObject json = parseComments(jxlCell);
						if (json != null) {
							// A string value is taken as the color list itself. Any other value
							// fails the String cast and falls into the catch, where it is read as
							// a count n, and the background colors of the n cells right of the
							// grid are joined with commas, for example "#ff0000,transparent" for n
							// = 2.
							try {
								currRowBkcolors = readJSONField(json,
										"otherBackgroundColors", null); // 取：bkColors
							} catch (Exception ee) {
								Integer srccols = readJSONField(json,
										"otherBackgroundColors", 0);
								// 从其后读多列背景色
								StringBuilder sbc = new StringBuilder();
								for (int i = 0; i < srccols; i++) {
									sbc
											.append(backgroundHex(sheet.getCell(
													this.bottomRight.getX() + 1
															+ i, row)));
									if (i != srccols - 1)
										sbc.append(",");
								}
								if (sbc.length() > 0) {
									currRowBkcolors = sbc.toString();
								}
							}
						}
					}

					try {
						DataCell cell = createDataCell(sheet, jxlCell,
								parameters, mergedCells, manager, col
										- otherCol, row - otherRow);
						if (currRowBkcolors != null) {
							cell.setProperty("bkColors", currRowBkcolors);
						} else if (allRowsBackgroundColors.containsKey(row)) {
							cell.setProperty("bkColors",
									allRowsBackgroundColors.get(row));
						}
						otherCells.setCell(col - otherCol, row - otherRow, cell);

						int mcol = 0;
						Range range = findMergeRange(jxlCell, mergedCells);
						if (range != null) {
							mcol = range.getBottomRight().getColumn()
									- range.getTopLeft().getColumn();
						}

						for (int i = 0; i < mcol; i++) {
							otherCells.setCell(col - otherCol + i + 1, row
									- otherRow, cell);
						}

						col = col + mcol;
					} catch (Exception ee) {
						throw new BicenterException(String.format(
								"单元格 %s 定义出错：%s！", CellCoordinate
										.getAlphabet(new Coordinate<Integer>(
												col, row + 1, 0)), jxlCell
										.getContents()), ee);
					}
				}
			}
			// 设置是否有边框
			boolean hasBorder = readJSONField(headerDefn, "hasBorder", true)
					&& readJSONField(topLeftDef, "hasBorder", true);
			this.resultSet = new FreeReportDefineResultSet(colHeaders,
					rowHeaderWidth, otherCells);
			this.resultSet.setHasBorder(hasBorder);

		} catch (Exception ee) {
			ee.printStackTrace();
			// Definition errors already worded for the user pass through unchanged; anything else
			// is wrapped in a generic load error.
			if (ee instanceof BicenterException) {
				throw (BicenterException) ee;
			}
			throw new BicenterException("读表样定义出错！", ee);

		}
		return nextSectionRow;
	}

	/**
	 * Gives "#rrggbb" from the default RGB of the cell's background color, or "transparent" when
	 * there is no format or the background is the default one.
	 */
	private String backgroundHex(Cell cell) {
		CellFormat format = cell.getCellFormat();
		if (format != null && format.getBackgroundColour() != null
				&& !"default background".equalsIgnoreCase(format.getBackgroundColour().getDescription())) {
			RGB rgb = format.getBackgroundColour().getDefaultRGB();

			return String.format("#%02x%02x%02x", rgb.getRed(), rgb.getGreen(),
					rgb.getBlue());
		}
		return "transparent";
	}

	/**
	 * Returns null when the comment has no style; any style string yields a define. Only a style
	 * matching topleft…bottomright…line (any case) sets the diagonal-line header style and its
	 * captions.
	 */
	protected SpecialCellStyleDefine readSpecialStyle(JSONObject json)
			throws JSONException {
		String style = readJSONField(json, "style", null);
		if (style != null) {
			SpecialCellStyleDefine defns = new SpecialCellStyleDefine();
			style = style.toLowerCase();
			if (style.matches("topleft.*bottomright.*line")) {
				defns.setStyle(TopLeftHeaderStyle.topLeft2bottomRightLine);

				JSONArray captions = readJSONField(json, "captions", null);
				if (captions != null) {
					for (int i = 0; i < captions.length(); i++) {
						defns.addCaption(captions.getString(i));
					}
				}
			}
			return defns;
		} else
			return null;
	}

	/**
	 * Turns an Excel cell format into an inline CSS string: background color, font color, a fill
	 * pattern image, alignment and indentation from leading spaces, borders set to 0 where Excel
	 * has none, vertical orientation, bold, and a width taken from the comment's minWidth. Returns
	 * "" when the cell has no format.
	 */
	private static String buildCellStyle(Cell cell, Range[] mergedCells,
			boolean ignoreBorder) {
		// 定义表头格式掩码
		CellFormat cellFormat = cell.getCellFormat();
		if (cellFormat == null)
			return "";
		StringBuilder sb = new StringBuilder();
		if (!"default background".equalsIgnoreCase(cellFormat.getBackgroundColour().getDescription())) {
			final RGB backgroundColour = cellFormat.getBackgroundColour().getDefaultRGB();
			sb.append(String.format("background:#%02x%02x%02x;", backgroundColour.getRed(), backgroundColour.getGreen(),
				backgroundColour.getBlue()));
		}

		if (cellFormat.getFont().getColour().getDescription() != "black") {
			final RGB color = cellFormat.getFont().getColour().getDefaultRGB();
			sb.append(String.format("color:#%02x%02x%02x;", color.getRed(), color.getGreen(), color.getBlue()));
		}

		// Pattern values 0 and 1 add nothing; any other fill pattern maps to an image named after
		// its description with spaces removed.
		if (!(cellFormat.getPattern().getValue() == 0 || cellFormat.getPattern()
			.getValue() == 1)) {
			// not pure and unshaded
			String patternImage = cellFormat.getPattern().getDescription().replace(" ", "");
			sb.append(String.format("background-image:url(images/%s.gif);", patternImage));
		}

		/**
		 * 缩进字符串
		 */
		int indentLen = 0;
		String contents = cell.getContents();
		if (contents != null && contents.trim().length() > 0) {
			// Counts leading spaces but never the last character, so "   abc" gives 3 and a single
			// space gives 0; each space becomes 1em of padding.
			while (indentLen < contents.length() - 1
					&& contents.substring(indentLen, indentLen + 1).equals(" ")) {
				indentLen++;
			}
		}
		if (!"general".equalsIgnoreCase(cellFormat.getAlignment().getDescription())) {
			String naming = cellFormat.getAlignment().getDescription()
					.toLowerCase();
			// Alignment descriptions starting with "cent" become "center"; any other description
			// is used lowercased as the CSS value.
			sb.append(String.format("text-align:%s;", naming.indexOf("cent") == 0 ? "center"
					: naming));

			if (cellFormat.getIndentation() > 0) {
				// Left and other non-right alignments pad on the left with leading spaces plus the
				// Excel indent; right alignment pads on the right with the Excel indent alone.
				if (naming.indexOf("right") < 0) {
					if (indentLen + cellFormat.getIndentation() > 0)
						sb.append(String.format("padding-left:%dem;",
								indentLen + cellFormat.getIndentation()));
				} else {
					sb.append(String.format("padding-right:%dem;",
							cellFormat.getIndentation()));
				}
			}
		} else {
			// 定义为文本
			if (cellFormat.getFormat() != null
					&& cellFormat.getFormat().getFormatString() != null
					&& cellFormat.getFormat().getFormatString().indexOf("@") == 0) {
				sb.append("text-align:left;");
			}
			if (indentLen > 0) {
				sb.append(String.format("padding-left:%dem;", indentLen));
			}
		}

		if (!ignoreBorder) {
			Range range = findMergeRange(cell, mergedCells);
			// 单元格边框属性
			if ("none" .equalsIgnoreCase(cellFormat.getBorder(Border.LEFT).getDescription()))
				sb.append("border-left:0;");
			if ("none" .equalsIgnoreCase(cellFormat.getBorder(Border.TOP).getDescription()))
				sb.append("border-top:0;");
			// For a merged cell, the right and bottom edges come from the range's bottom-right
			// cell, since that cell lies on the visible outer edge.
			if (range == null) {
				if ("none" .equalsIgnoreCase(cellFormat.getBorder(Border.RIGHT).getDescription()))
					sb.append("border-right:0;");
				if ("none" .equalsIgnoreCase(cellFormat.getBorder(Border.BOTTOM).getDescription()))
					sb.append("border-bottom:0;");
			} else {
				CellFormat bcf = range.getBottomRight().getCellFormat();
				
				if(bcf!=null) {
					if ("none" .equalsIgnoreCase(bcf.getBorder(Border.RIGHT).getDescription()))
						sb.append("border-right:0;");
					if ("none" .equalsIgnoreCase(bcf.getBorder(Border.BOTTOM).getDescription()))
						sb.append("border-bottom:0;");
				}
			}
		}

		Orientation orientation = cellFormat.getOrientation();
		if (orientation != null) {
			if (orientation.getDescription().indexOf("down") >= 0) {
				sb
						.append("orientation:vertical;width:1em;word-break:break-all;");
			} else if (orientation.getDescription().indexOf("vertical") >= 0) {
				sb
						.append("orientation:vertical;width:1em;word-break:break-all;");
			}
		}

		Font f = cellFormat.getFont();
		if (!"宋体" .equalsIgnoreCase(f.getName())) {
		}
		if (12 != f.getPointSize()) {
		}
		if (f.getBoldWeight() > 400) {
			sb.append(String.format("font-weight:bolder;"));
		}
		JSONObject json = parseComments(cell);

		if (json != null) {
			try {
				String minWidth = readJSONField(json, "minWidth", null);
				if (minWidth != null) {
					sb.append(String.format("width:%s;", minWidth));
				}
			} catch (JSONException ee) {

			}
		}
		return sb.toString();
	}

	/**
	 * Always includes the border rules.
	 */
	private static String cellStyle(Cell cell, Range[] mergedCells) {
		return buildCellStyle(cell, mergedCells, false);
	}

	private String fontDescriptor(Cell cell) {
		CellFormat cellFormat = cell.getCellFormat();
		if (cellFormat != null) {
			Font f = cellFormat.getFont();
			return String.format("%s %d %d %s", f.getName(), f.getPointSize(),
					f.getBoldWeight(), f.getUnderlineStyle().getDescription());
		} else
			return "";
	}

	/**
	 * Returns the cell's number format string followed by ";", or "" when it has none; the rest of
	 * the format is only written to the debug log.
	 */
	private String describeCellFormat(Cell cell) {
		if (cell.getCellFormat() == null)
			return "";
		RGB bkcolor = cell.getCellFormat().getBackgroundColour().getDefaultRGB();
		StringBuilder rs = new StringBuilder();
		String strFmt = null;
		try {
			strFmt = cell.getCellFormat().getFormat().getFormatString();
		} catch (Exception ee) {

		}
		if (!StringUtil.isNullOrBlank(strFmt))
			rs.append(strFmt + ";");
		LoggerAgent.debug(this.getClass(), cell.getRow() + " " + cell.getColumn() + " : " + strFmt
		  + " "+ cell.getCellFormat().getBackgroundColour().getDescription() + "-" + cell.getCellFormat().getBackgroundColour().getDefaultRGB() + "-" 
				+ cell.getCellFormat().getFont().getName() + " " + cell.getCellFormat().getFont().getBoldWeight()+" " 
				+cell.getCellFormat().getFont().getPointSize()+"-"+" "+ cell.getCellFormat().getAlignment().getDescription());
		return rs.toString();
	}

	/**
	 * Shifts a sheet-level A1 name into body-grid coordinates by subtracting the origin column and
	 * the origin row plus the column-header height. Example: origin column 1, origin row 3 and
	 * header height 2 shift x by -1 and y by -5.
	 */
	public String covertCellCoordinate(String oriLoc) {
		Coordinate<Integer> offset = new Coordinate<Integer>();
		offset.setX(-origin.getCol());
		offset.setY(-origin.getRow() - this.colHeaderHeight);
		return CellCoordinate.offset(oriLoc, offset);
	}

	public int convertCellColumnIdx(String loc) {
		loc = loc.toUpperCase();
		// Appends row "1" so that bare column letters form a valid name for the parser.
		Coordinate<Integer> coord = CellCoordinate.getCoordinate(loc + "1");
		return coord.getX() - this.origin.getCol();
	}

	public int convertCellRowIdx(String row) {
		// Prefixes column "A" so that a bare row number forms a valid name for the parser.
		Coordinate<Integer> coord = CellCoordinate.getCoordinate("A" + row);
		return coord.getY() - this.origin.getRow() - this.colHeaderHeight;
	}

	/**
	 * True only when every A1-style reference in the formula has the given row. A reference
	 * preceded by '!' (another sheet) makes the result false at once. A formula with no references
	 * counts as same-row. It is called after conversion, so both sides use body-relative rows.
	 */
	protected boolean isCalcInSameRow(String formula, int currY) {
		Pattern pattern = Pattern.compile("[A-Z]+\\d+");
		Matcher matcher = pattern.matcher(formula);
		Set<String> locs = new LinkedHashSet<String>();
		while (matcher.find()) {
			String word = matcher.group();
			if (matcher.start() >= 1 && formula.charAt(matcher.start() - 1) == '!') {
				// 引用其他表的单元格
				return false;
			}
			locs.add(word);
		}

		for (String loc : locs) {
			Coordinate<Integer> coord = CellCoordinate.getCoordinate(loc);
			if (coord.getY().intValue() != currY)
				return false;
		}

		return true;
	}

	/**
	 * Rewrites every same-sheet A1 reference in the formula into body-relative form; references to
	 * other sheets are skipped. Names are deduplicated and sorted, then sorted by length and
	 * replaced starting from the end of that array. Each replacement is first a placeholder and
	 * only later the converted name, so a converted name that equals another original name is
	 * never rewritten a second time.
	 */
	protected String covertCellCoordinate(String formula,
			SectionOrigin sectionOrigin, int rowOffset, int colOffset) {
		Pattern pattern = Pattern.compile("[A-Z]+\\d+");
		Matcher matcher = pattern.matcher(formula);
		Set<String> locs = new LinkedHashSet<String>();
		while (matcher.find()) {
			String word = matcher.group();
			if (matcher.start() >= 1 && formula.charAt(matcher.start() - 1) == '!') {
				// 引用其他表的单元格
				continue;
			}
			locs.add(word);
		}

		
		SortedSet<String> order = new TreeSet<String>(locs);
		String[] sLocs = order.toArray(new String[order.size()]);
		StringUtil.sortStringsByLenth(sLocs);
		
		Map<String, String> replVars = new HashMap<String, String>();
		for(int i = sLocs.length-1;i>=0;i--) {
			String loc = sLocs[i];
			String covLoc = covertCellCoordinate(loc);
			
			// 临时换成变量，防止循环
			String var=variableName(i);
			replVars.put(var, covLoc);
			formula = formula.replace(loc, var);
		}

		for(String str: replVars.keySet()) {
			String variable = replVars.get(str);
			formula = formula.replace(str, variable);
		}
		return formula;
	}

	private String variableName(int k) {
		return String.format("变量%d变量", k);
	}

	/**
	 * A range "X:Y" expands into each cell name in it and recurses; a single name is converted to
	 * body-relative form before it is stored. Range rows are turned into one-based names and must
	 * lie below the column header. Example: origin row 3 and header height 2 reject any name on
	 * sheet rows 1 to 5. Duplicates collapse in the set while their pattern is overwritten.
	 */
	protected void addEditableCell(String alphabet, String validatePattern) {
		if (alphabet.indexOf(":") > 0) {
			String[] expr = alphabet.split(":");
			String from = expr[0].trim();
			String to = expr[1].trim();
			
			Coordinate<Integer> locFrom = CellCoordinate.getCoordinate(from), 
			                            locTo = CellCoordinate.getCoordinate(to);
			
			for(int col=locFrom.getX();col<=locTo.getX();col++) {
				for(int row=locFrom.getY()+1;row<=locTo.getY()+1;row++) {
					if(row<=origin.getRow() + colHeaderHeight) 
						throw new BicenterException("表样定义错误：头高度超出报表高度！");
					
					addEditableCell(CellCoordinate.getAlphabet(new Coordinate<Integer>(col, row, 0)), validatePattern);
				}
			}
			
		} else {
			String a = this.covertCellCoordinate(alphabet);
			this.editableCells.add(a);
			this.validatePatterns.put(a, validatePattern);			
		}
	}

	/**
	 * Expects a sheet-level name and converts it the same way addEditableCell does, so both
	 * operations address the same entry.
	 */
	protected void removeEditableCell(String alphabet) {
		String a = this.covertCellCoordinate(alphabet);
		this.editableCells.remove(a);
		this.validatePatterns.remove(a);
	}

	/**
	 * Reads {embed:{row:8,col:2}} as width 2 and height 8; with no embed key, or a null comment,
	 * the size is 0 by 0, and missing row or col keys default to 0.
	 */
	protected Dimension readDataCellEmbedInfo(JSONObject json)
			throws JSONException {
		if (json != null) {
			if (json.has("embed")) {
				json = json.getJSONObject("embed");
				int w = (Integer) readJSONField(json, "col", 0);
				int h = (Integer) readJSONField(json, "row", 0);
				return new Dimension(w, h);
			}
		}
		return new Dimension(0, 0);
	}

	/**
	 * The cast is unchecked, so a value of the wrong type only fails with a ClassCastException at
	 * the caller's assignment or use; several callers catch that to accept two shapes of a key.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readJSONField(JSONObject json, String field, T defaultVal)
			throws JSONException {
		return json.has(field) ? (T)json.get(field) : defaultVal;
	}

	/**
	 * An editable value of "true" (any case) adds the cell with its validatePattern (default
	 * "number"); any other value removes it. The one-based sheet name built here is converted
	 * inside add/remove.
	 */
	private void applyEditable(JSONObject json, Cell cell)
			throws JSONException {
		if (json != null) {
			if (json.has("editable")) {
				String coord = CellCoordinate.getAlphabet(new Coordinate<Integer>(
						cell.getColumn(), cell.getRow() + 1, 0));
				if ("true".equalsIgnoreCase(json.optString("editable"))) {
					addEditableCell(coord, readJSONField(json, "validatePattern", "number"));
				} else {
					this.removeEditableCell(coord);
				}
			}
		}
	}

	/**
	 * Returns null for cells that are not formulas; a formula that cannot be read is reported with
	 * the cell's name.
	 */
	private String readFormula(Cell cell) throws FormulaException {
		if (cell instanceof FormulaCell
				|| cell.getType() == CellType.NUMBER_FORMULA
				|| cell.getType() == CellType.STRING_FORMULA
				|| cell.getType() == CellType.BOOLEAN_FORMULA
				|| cell.getType() == CellType.DATE_FORMULA
				|| cell.getType() == CellType.FORMULA_ERROR) {
			FormulaCell fc = (FormulaCell) cell;

			try {
				return fc.getFormula();
			} catch (Exception ee) {
				throw new BicenterException(String.format("读%s单元格公式出错！",
						CellCoordinate.getAlphabet(new Coordinate<Integer>(
								cell.getColumn(), cell.getRow() + 1, 0))), ee);
			}
		} else
			return null;
	}

	/**
	 * Needs bottomRight to be set already, because blank unmerged cells to the right of the grid
	 * are dropped from the line. Only the first title and subtitle in the section are taken. A
	 * merged cell yields one cell with colspan span+1, and the columns it covers are skipped.
	 */
	public SectionFooterBlock createSectionLine(Sheet sheet,
			Range[] mergedCells, int row) throws JSONException {
		SectionFooterBlock fl = new SectionFooterBlock();

		for (int col = 0; col < sheet.getColumns(); col++) {
			Cell cell = sheet.getCell(col, row);
			boolean isTitle = false;
			boolean isSubtitle = false;
			if (!StringUtil.isNullOrBlank(HtmlUtil.toStringContent(cell.getContents()))) {
				JSONObject json = parseComments(cell);
				if (json != null) {
					if (StringUtil.isNullOrBlank(title)) {
						isTitle = (Boolean)readJSONField(json, "isTitle", false);
						if (isTitle)
							title = cell.getContents();
					}
					if (StringUtil.isNullOrBlank(subtitle)) {
						isSubtitle = (Boolean)readJSONField(json, "isSubtitle", false);
						if (isSubtitle)
							this.subtitle = cell.getContents();
					}
				}
			}

			int titleNo = 0;
			if (isTitle)
				titleNo = 1;
			else if (isSubtitle)
				titleNo = 2;

			Range range = findMergeRange(cell, mergedCells);

			if (range != null) {
				int span = range.getBottomRight().getColumn()
						- range.getTopLeft().getColumn();

				fl.cells
						.add(createTableCell(cell, span + 1, mergedCells,
								titleNo));
				col += span;
			} else {
				if (StringUtil.isNullOrBlank(cell.getContents().trim())
						&& col > this.bottomRight.getX())
					continue;
				fl.cells.add(createTableCell(cell, 0, mergedCells, titleNo));
			}
		}

		return fl;
	}

	/**
	 * Content is converted with HtmlUtil.toHtmlContent; a title is wrapped in an h3. colspan is
	 * only set above 1, so callers pass 0 for unmerged cells.
	 */
	private static HtmlTableCell createTableCell(Cell cell, int colspan,
			Range[] mergedCells, int titleNo) {
		String content = cell.getContents();
		HtmlTableCell td = new HtmlTableCell();
		if (!StringUtil.isNullOrBlank(content)) {
			HtmlContent hc = new HtmlContent();

			String c = HtmlUtil.toHtmlContent(content);
			if (titleNo == 1) {
				c = String.format("<h3 style='margin-bottom:0;'>%s</h3>", c);
			}
			hc.setContent(c);
			td.addHtmlElement(hc);
		}
		if (colspan > 1)
			td.setAttribute("colspan", Integer.toString(colspan));

		td.setAttribute("style", cellStyle(cell, mergedCells));
		td.setAttribute("nowrap", "true");
		
		if (titleNo == 1) {
			td.setAttribute("class", "title");
		} else if (titleNo==2) {
			td.setAttribute("class", "subtitle");
		}
		return td;
	}

	/**
	 * Each parameter whose "ref" is a cell name becomes a dependency with a row offset from the
	 * defining cell and a column offset from the section's origin column; other refs get offsets
	 * 0,0. Example: a cell on zero-based row 9 with ref "C12" and origin column 0 gives offsetRow
	 * 2 and offsetCol 2.
	 */
	private QueryDefine parseQueryDefine(JSONObject json, Cell cell,
			Sheet sheet) throws JSONException {
		String name = (String)readJSONField(json, "name", null);

		if (name == null) {
			throw new BicenterException("表样定义出错：必须定义SQL name！");
		}

		QueryDefine def = new QueryDefine();
		def.setSqlName(name);

		JSONArray data = readJSONField(json, "params", null);
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject param = (JSONObject) data.get(i);
				String ref = param.getString("ref");

				int offsetRow = 0;
				int offsetCol = 0;
				if (CellCoordinate.isCellCoordinate(ref)) {
					Cell ref2Cell = sheet.getCell(ref);
					offsetRow = ref2Cell.getRow() - cell.getRow();
					offsetCol = ref2Cell.getColumn() - this.origin.getCol();
				}
				def.addDepend(Depend.DependArea.rowHeader, offsetRow, offsetCol,
						param.getString("attr"), param.getString("dataType"));
			}
		}
		return def;
	}

	/**
	 * groupHeader takes precedence over groupFooter; with neither, the result is null. Each action
	 * name must match a GroupDefine.Action constant exactly, or loading fails with the offending
	 * name.
	 */
	protected GroupDefine readGroupDefine(JSONObject json)
			throws JSONException {
		GroupDefine result = null;

		boolean header = true;
		JSONObject groupJson = (JSONObject) readJSONField(json, "groupHeader", null);
		if (groupJson == null) {
			groupJson = (JSONObject) readJSONField(json, "groupFooter", null);
			if (groupJson == null)
				return null;
			else {
				header = false;
				result = new GroupDefine(header);
			}
		} else {
			result = new GroupDefine(header);
		}

		result.setGroupName((String)readJSONField(groupJson, "name", ""));
		result.setSqlName((String)readJSONField(groupJson, "sqlName", ""));

		JSONArray data = readJSONField(groupJson, "actions", null);
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				try {
					result.getActions().add(Enum.valueOf(GroupDefine.Action.class, data.getString(i)));
				} catch (Exception ee) {
					throw new BicenterException("未定义的分组动作：" + data.getString(i));
				}
			}
		}

		// 只校验分组定义，不返回解析结果
		return null;
	}

	/**
	 * Pairs of {comment key, cell property name}; only rowBackgroundColor is renamed, to
	 * rowBkColor, and the other keys are copied under their own names.
	 */
	private static final String[][] PROPERTY_ALIASES = {
			{ "rowBackgroundColor", "rowBkColor" },
			{"refId", "refId"},
			{"minWidth", "minWidth"},
			{"noConvert", "noConvert"},
			{"href", "href"},
			{"bindTo", "bindTo"},
			{"break", "break"},
			{"printYPos", "printYPos"},
			{"expandByCol", "expandByCol"}};
	
	/**
	 * Every listed key that is present is stored as its string value. The presence of expandByCol
	 * alone sets the section flag, even when its value is false.
	 */
	protected void readDataCellPlainFields(JSONObject json, DataCell cell)
			throws JSONException {
	    HashMap<String, String> props = new HashMap<String, String>();
		for(String[] alias: PROPERTY_ALIASES) {
			Object val = readJSONField(json, alias[0], null);
			if(val!=null) {
				props.put(alias[1], val.toString());
			}
		}
		for (String key : props.keySet()) {
			cell.setProperty(key, props.get(key));
			if(key.equalsIgnoreCase("expandByCol")) {
				this.expandByCol = true;
			}
		}
	}

	/**
	 * Only the first cell marked isTitle becomes the title; later marks return false.
	 */
	protected boolean parseTitle(JSONObject json, String content) throws JSONException {
		if(json==null) return false;
		
		if (StringUtil.isNullOrBlank(this.title) && (Boolean)readJSONField(json, "isTitle", false)) {
			this.title=content;
			return true;
		}
		return false;
	}
	/**
	 * Builds the DataCell for one grid cell. The comment JSON is read first into local settings;
	 * the content then picks the cell type (formula, single expression, multi-expression pattern,
	 * embedded multi-cell, or plain text); and finally the settings, style, spans and position are
	 * applied as properties. colIndex and rowIndex are the cell's grid-relative coordinates. Any
	 * failure is wrapped in one load error.
	 */
	private DataCell createDataCell(Sheet sheet, Cell cell,
			Map<String, ParamDefine> parameters, Range[] mergedCells,
			SqlDefineManager manager, int colIndex, int rowIndex) throws JSONException,
			FormulaException {
		try {
			QueryDefine queryDefine = null;
			GroupDefine groupDefine = null;
			SpecialCellStyleDefine specialStyleDefine = null;
			PrintRowAttributeDefine printRowDefine = null;

			Integer mergeRowBy = null;
			Dimension embedCellInfo = null;
			String moneyFormat = null;
			
			String hideIf = null;
			Object hideIfReplaceVal = null;
			String print = null;
			
			boolean mergeRow = false;
			String accessControl = null;

			JSONObject json = parseComments(cell); // 无批注的单元格不作解析
			if (json != null) {
				accessControl = (String)readJSONField(json, "accessControl", null);
				
				JSONObject sqlJson = (JSONObject) readJSONField(json, "sql", null);

				// Besides building the cell's query, the SQL definition registers its groupBys and
				// afterExpand setting on the shared manager under the SQL name.
				if (sqlJson != null) {
					queryDefine = parseQueryDefine(sqlJson, cell, sheet);
					applySqlDefine(sqlJson, manager, sheet);					
				}

				// hideIf may be an object {if, replaceVal} or a plain string; the string form
				// fails the object cast, which is ignored, and is then read directly below.
				try {
				  JSONObject hideIfJson = (JSONObject) readJSONField(json, "hideIf", null);
				
				  if(hideIfJson!=null) {				
				    hideIf = (String)readJSONField(hideIfJson, "if", null);
				    hideIfReplaceVal = readJSONField(hideIfJson, "replaceVal", null);
				  }
				} catch(ClassCastException ee) {
					
				}
				if(hideIf==null) {
				    hideIf = (String)readJSONField(json, "hideIf", null);
				}
				
				groupDefine = readGroupDefine(json);
				specialStyleDefine = readSpecialStyle(json);
				
				// 读取打印属性
				print = (String)readJSONField(json, "print", null);
				
				applyEditable(json, cell);
				
				// Giving mergeRowBy alone also turns on row merging.
				mergeRow = (Boolean)readJSONField(json, "mergeRow", false);
				mergeRowBy = (Integer)readJSONField(json, "mergeRowBy", null);
				if(mergeRowBy!=null) mergeRow=true;

				JSONObject moneyDefn = (JSONObject)readJSONField(json, "money", null);
				if(moneyDefn!=null) {
					moneyFormat = (String)readJSONField(moneyDefn, "format", null);
				}
				

				// 读取嵌套信息 资产明细:{embed:{row:8,col:2},refId:1}
				embedCellInfo = readDataCellEmbedInfo(json);
				
				JSONObject printRowDefns = (JSONObject) readJSONField(json, "printRow", null);
				if(printRowDefns!=null) {
					printRowDefine = this.readPrintRowAttribute(printRowDefns);
				}
			}
			
			DataCell cellObject = null;
			String content = cell.getContents();
			
			boolean isTitle =this.parseTitle(json, content);

			if (embedCellInfo != null
					&& (embedCellInfo.getHeight() > 1 || embedCellInfo.getWidth() > 1)) {
				cellObject = new MultiDataCell(
						(int) embedCellInfo.getWidth(),
						(int) embedCellInfo.getHeight(), null);

				String[] exprs = cell.getContents().split("[,，]");
				List<Object> vars = new ArrayList<Object>();
				for (String expr : exprs) {
					expr = expr.trim();
					expr = expr.substring(2, expr.length() - 1);
					try {
						vars.add(this.parseExpression(expr));
					} catch (Exception ee) {
						vars.add(String.format("#Err(%s)", ee.getMessage()));
					}
				}
				cellObject.setValue(vars);
			} else {
				ExpressionString exp = ExpressionString.parse(content);
				if(exp.getExprs()!=null) {
					if("{0}".equals(exp.getPattern())) {
						cellObject = new DataCell();
						((DataCell)cellObject).setValue(exp.getExprs().get(0));						
					} else {
						cellObject = new MultiDataCell();
						cellObject.setValue(exp.getExprs());
						((MultiDataCell)cellObject).setPattern(exp.getPattern());
					}
				} else {			
					String formula = readFormula(cell);
					
					if (!StringUtil.isNullOrBlank(formula)) {
						// 翻译公式
						formula = this.covertCellCoordinate(formula, origin,
								this.rowHeaderWidth, this.colHeaderHeight);
						cellObject = new FormulaDataCell();
	
						cellObject.setValue(formula);
						
						if (isCalcInSameRow(formula, rowIndex)) {
							cellObject.setProperty("calcSameRow", "T");
						}
						this.removeEditableCell(CellCoordinate.getAlphabet(new Coordinate<Integer>(
								cell.getColumn(), cell.getRow()+1, 0)));
					} else {
						cellObject = new DataCell();
						cellObject.setValue(cell.getContents());
					}
				}
			}

			// Expression definitions found in the content decide the cell type. Without any, and
			// without an embed larger than 1×1, the cell is a formula cell (references converted,
			// marked calcSameRow when it only uses its own row, and removed from the editable set)
			// or plain text.
			String[] exprDefs = Expression.parseExpressionDefs(content);
			boolean hasExprDef = exprDefs.length > 0;
			if (!hasExprDef
					&& (embedCellInfo == null || !(embedCellInfo.getHeight() > 1 || embedCellInfo
							.getWidth() > 1))) {
				String formula = readFormula(cell);
				if (!StringUtil.isNullOrBlank(formula)) {
					// 翻译公式
					formula = this.covertCellCoordinate(formula, origin,
							this.rowHeaderWidth, this.colHeaderHeight);
					cellObject = new FormulaDataCell();

					cellObject.setValue(formula);
					if (isCalcInSameRow(formula, rowIndex)) {
						cellObject.setProperty("calcSameRow", "T");
					}
					this.removeEditableCell(CellCoordinate.getAlphabet(new Coordinate<Integer>(
							cell.getColumn(), cell.getRow()+1, 0)));
				} else {
					cellObject = new DataCell();
					cellObject.setValue(cell.getContents());
				}
			} else {
				// Reaching this branch means there are expression definitions or an embed larger
				// than 1×1, so this test is true exactly when the embed is larger than 1×1.
				if (!hasExprDef
						|| (embedCellInfo != null && (embedCellInfo.getHeight() > 1 || embedCellInfo
								.getWidth() > 1))) {
					cellObject = new MultiDataCell(
							(int) embedCellInfo.getWidth(), (int) embedCellInfo
									.getHeight(), null);

					// Each comma-separated piece (ASCII or full-width comma) loses its first two
					// and its last character before parsing, so a six-character piece keeps its
					// middle three. A parse failure is stored as "#Err(message)" text instead of
					// stopping the load.
					String[] exprs = cell.getContents().split("[,，]");
					List<Object> vars = new ArrayList<Object>();
					for (String expr : exprs) {
						expr = expr.trim();
						expr = expr.substring(2, expr.length() - 1);
						try {
							vars.add(this.parseExpression(expr));
						} catch (Exception ee) {
							vars.add(String.format("#Err(%s)", ee.getMessage()));
						}
					}
					cellObject.setValue(vars);
				} else {
					// An expression that makes up the whole content becomes a single-value cell.
					// Any ds_val variable in it marks the section as expandable.
					if (exprDefs.length == 1
							&& content.length() == exprDefs[0].length()) {
						cellObject = new DataCell();
						try {
							Expression var = this.parseExpression(exprDefs[0]);
							cellObject.setValue(var);
							this.expandable = this.expandable || isExpandQuery(var);
						} catch (Exception ee) {
							ee.printStackTrace();
							cellObject.setValue(String.format("#Err(%s)", ee
									.getMessage()));
						}
					} else {
						// For mixed content, each expression is swapped for a numbered marker,
						// literal braces are quoted as '{' and '}', and the markers then become
						// {0}, {1} and so on. Example: text "Sum E1 of E2", with E1 and E2 its two
						// expressions, becomes the pattern "Sum {0} of {1}".
						cellObject = new MultiDataCell();
						List<Object> vars = new ArrayList<Object>();

						String pattern = content;
						
						int i = 0;
						for (String expr : exprDefs) {
							try {
								Expression var = this.parseExpression(expr);
								vars.add(var);
								
								this.expandable = this.expandable || isExpandQuery(var);
							} catch (Exception ee) {
								vars.add(String.format("#Err(%s)", ee
										.getMessage()));
							}

							String place = String.format("--leftlxj%drightlxj--", i++);
							pattern=pattern.replace(expr, place);
						} 
						cellObject.setValue(vars);
						pattern = pattern.replace("{", "'{'").replace("}", "'}'")
						.replace("--leftlxj", "{").replace("rightlxj--", "}");
						((MultiDataCell)cellObject).setPattern(pattern);
					}
				}
			}

			if (json != null) {
				readDataCellPlainFields(json, cellObject);
			}
			// The access id combines the section id with the grid-relative position, for example
			// "s1.2.0" for column 2, row 0 of section s1, and marks the section as holding
			// sensitive data.
			if (accessControl != null) {
				cellObject.setProperty("access.prompt", accessControl);
				cellObject.setProperty("access.id", String.format("%s.%d.%d", this.id, colIndex, rowIndex));
				sensitive=true;
			}
			
			// Cells with a hideIf rule are collected for getHideColIdxs and getPrintColWidths.
			if (hideIf != null) {
				cellObject.setProperty("hideIf", hideIf);
				if (hideIfReplaceVal != null) {
					cellObject
							.setProperty("hideIf.val", hideIfReplaceVal
									.toString());
				}
				hideIfCells.add(cellObject);
			}

			if (moneyFormat != null) {
				cellObject.setProperty("moneyFormat", moneyFormat);
			}
			// A mergeRow without mergeRowBy is stored as "0".
			if (mergeRow) {
				if (mergeRowBy == null)
					cellObject.setProperty("mergeRow", "0");
				else
					cellObject.setProperty("mergeRow", mergeRowBy.toString());
				
				this.mergeRow = true;
			}

			cellObject.setFormat(describeCellFormat(cell));
			String cellStyleStr = cellStyle(cell, mergedCells);
			cellObject.setProperty("style", cellStyleStr);
			
			if(print!=null) {
				cellObject.setProperty("print", print);	
				supportPartPrint = true;
			}
			if(printRowDefine!=null) {
				// Keys come from the manager's current size, so the first print-row definition is
				// "printDef0" and the next "printDef1".
				String refId = "printDef"+this.printAttrMan.size();
				this.printAttrMan.put(refId, printRowDefine);				
				cellObject.setProperty("printRowDef", refId);	
				
				supportPartPrint = true;
			}

			// Spans come from the merge range this cell starts; for example, a range B2:D3 gives
			// colspan 3 and rowspan 2, and values of 1 are not stored.
			int colspan = 1, rowspan = 1;
			Range range = findMergeRange(cell, mergedCells);
			if (range != null) {
				colspan = range.getBottomRight().getColumn()
						- range.getTopLeft().getColumn() + 1;
				rowspan = range.getBottomRight().getRow()
						- range.getTopLeft().getRow() + 1;
			}
			if (colspan > 1)
				cellObject.setProperty("colspan", Integer.toString(colspan));
			if (rowspan > 1)
				cellObject.setProperty("rowspan", Integer.toString(rowspan));

			if (specialStyleDefine != null) {
				cellObject.setProperty("specialStyle", specialStyleDefine
						.getStyle().toString());
				if (specialStyleDefine.getCaptions() != null) {
					cellObject.setProperty("specialCaptions", StringUtil
							.arrayToString(specialStyleDefine.getCaptions()));
				}
			}
			if (groupDefine != null) {
				cellObject.setTag(groupDefine);
			}
			// A cell bound to SQL always makes the section expandable.
			if (queryDefine != null) {
				cellObject.setTag(queryDefine);
				this.expandable = true;
			}

			// The zero-based sheet column and row are kept alongside the grid-relative position.
			cellObject.setProperty("pos",String.format("%d,%d", cell.getColumn(), cell.getRow()));
			if(isTitle) {
				cellObject.setProperty("isTitle","true");
			}
			return cellObject;
		} catch (Throwable ee) {
			throw new BicenterException("解析单元格定义时 出错！", ee);
		}
	}

	/**
	 * True when any variable of the expression is of type ds_val; an expression without variables
	 * gives false.
	 */
	protected boolean isExpandQuery(Expression var) {
		for(Variable _var: var.getVariables()) {
		    if(_var.getType()==Variable.Type.ds_val) 
		    	return true;
		}
		return false;
	}

	protected Expression parseExpression(String expr)
			throws ParseException {
		return Expression.parse(expr);
	}

	/**
	 * Missing pos, height or span values default to empty strings.
	 */
	protected PrintRowAttributeDefine readPrintRowAttribute(JSONObject json) throws JSONException {
		PrintRowAttributeDefine defn = new PrintRowAttributeDefine();
		
		defn.setPos((String)readJSONField(json, "pos", ""));
		defn.setHeight((String)readJSONField(json, "height", ""));
		defn.setSpan((String)readJSONField(json, "span", ""));
		return defn;
	}
	
	/**
	 * Both name and fields are required and throw a definition error when missing; breakLine is
	 * optional and must be a string if present.
	 */
	protected RowsetGroupDefine readGroupDefine(JSONObject json, String sqlName) throws JSONException {

		RowsetGroupDefine rowsetGroupDefine = new RowsetGroupDefine();
		String groupName =(String)readJSONField(json, "name", null);
		if (groupName == null)
			throw new BicenterException("定义 groupBy 须填写 name 字段！");
		rowsetGroupDefine.setName(groupName);
		
		String breakLine =(String)readJSONField(json, "breakLine", null);
		rowsetGroupDefine.setBreakLine(breakLine);
		
		JSONArray fields =(JSONArray)readJSONField(json, "fields", null);
		if(fields==null)
			throw new BicenterException("定义 groupBy 须填写 fields 字段！");
		for(int i=0;i<fields.length();i++) {
			rowsetGroupDefine.getFields().add(fields.getString(i));
		}
		return rowsetGroupDefine;
	}
	
	/**
	 * The SQL name is trimmed and must not be empty; each groupBys entry is validated and
	 * registered on the manager, and afterExpand defaults to false.
	 */
	private void applySqlDefine(JSONObject json, SqlDefineManager manager,
			Sheet sheet) throws JSONException {
		String sqlName = ((String)readJSONField(json, "name", "")).trim();

		if (sqlName.length() <= 0)
			throw new BicenterException("定义 SQL 对象须指定 name 字段！");
		
		JSONArray groupBys = (JSONArray)readJSONField(json, "groupBys", null);
		
		if(groupBys!=null) {
			for(int i=0;i<groupBys.length();i++) {
				manager.addGroupDefine(sqlName, readGroupDefine(groupBys.getJSONObject(i), sqlName));
			}
		}
		
		boolean afterExpand = (Boolean)readJSONField(json, "afterExpand", false);
		manager.setAfterExpand(sqlName, afterExpand);
	}

	
	/**
	 * Compares by object identity, so it returns a range only for the exact Cell instance the
	 * sheet reports as that range's top-left; cells covered by a merge return null.
	 */
	private static Range findMergeRange(Cell cell, Range[] mergedCells) {
		for (Range jxlRange : mergedCells) {
			if (jxlRange.getTopLeft() == cell) {
				return jxlRange;
			}
		}
		return null;
	}

	/**
	 * Scans row by row from startRow, left to right. The first cell whose comment has a header key
	 * wins and its JSON becomes topLeftDef; with none, loading fails with a syntax hint.
	 */
	public Cell getTopLeftCell(Sheet sheet, int startRow) {
		final int colCount = sheet.getColumns();
		final int rowCount = sheet.getRows();

		for (int row = startRow; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				Cell cell = sheet.getCell(col, row);
				JSONObject json = parseComments(cell);
				if (json != null && json.has("header")) {
					topLeftDef = json;
					return cell;
				}
			}
		}
		throw new BicenterException("未标记报表表格左上角单元格! 语法: header:{...} ");
	}

	/**
	 * Number of grid columns minus hidden ones; for example, origin column 1 and bottomRight
	 * column 6 give 6 columns, so 2 hidden columns leave 4.
	 */
	public int getGridWidth(ParametersHolder context) {
		return this.bottomRight.getX()-this.origin.getCol()+1-getHideColIdxs(context).size();
	}
	
	/**
	 * Scans from the last row upward and right to left, overwriting the result at each marker
	 * found, so the marker highest up (and leftmost within that row) at or below startRow wins. A
	 * marker that starts a merge range is extended to the range's far corner. A result on row 0 is
	 * treated as not found.
	 */
	private Coordinate<Integer> findBottomRight(Sheet sheet,
			Range[] mergedCells, int startRow) {
		final int colCount = sheet.getColumns();
		final int rowCount = sheet.getRows();

		int actualBottomCol = -1, actualBottomRow = -1;
		for (int row = rowCount - 1; row >= startRow; row--) {
			for (int col = colCount - 1; col >= 0; col--) {
				Cell cell = sheet.getCell(col, row);
				if (isBottomRightCell(cell)) {
					actualBottomCol = col;
					actualBottomRow = row;
					for (Range jxlRange : mergedCells) {
						if (cell == jxlRange.getTopLeft()) {
							actualBottomCol = jxlRange.getBottomRight()
									.getColumn();
							actualBottomRow = jxlRange.getBottomRight().getRow();
						}
					}
				}
			}
		}
		if (actualBottomRow > 0) {
			return new Coordinate<Integer>(actualBottomCol, actualBottomRow, 0);
		}

		throw new BicenterException("未标记报表表格右下角单元格! 语法: bottomRight:'' ");
	}

	private boolean isHeaderCell(Cell cell) {
		
	    JSONObject json = parseComments(cell);
	    if(null!=json && json.has("header")) {
	    	return true;
	    }
		return false;
	}

	private boolean isBottomRightCell(Cell cell) {
		JSONObject json = parseComments(cell);
	    if(null!=json && json.has("bottomRight")) {
	    	return true;
	    }
		return false;
	}

	/**
	 * Returns "" when the cell has no features, so callers see no comment rather than an error.
	 */
	private static String readComment(Cell cell) {
		if (null != cell.getCellFeatures())
			return cell.getCellFeatures().getComment();
		else
			return "";
	}

	/**
	 * Only the text from the first "{" onward is parsed, after newlines are removed, so any text
	 * before the JSON is ignored. No brace at all gives null. Invalid JSON throws an error naming
	 * the cell (one-based row) and showing the offending text.
	 */
	protected static JSONObject parseComments(String comments, int ox, int oy) {
		String text = comments;
		try {
			int i = comments.indexOf("{");
			if (i < 0)
				return null;

			text = comments.substring(i);

			comments = text.replaceAll("\\n", "");
			return new JSONObject(new JSONTokener(comments));
		} catch (Throwable ee) {
			ee.printStackTrace();
			throw new BicenterException(
					CellCoordinate.getAlphabet(new Coordinate<Integer>(ox,
							oy + 1, 0))
							+ "单元格中语法出错！如下语句不符合JSON语法规范：<br/>" + text, ee);
		}
	}

	/**
	 * A blank or missing comment yields null, which callers treat as a cell without settings.
	 */
	public static JSONObject parseComments(Cell cell) {
		String comment = readComment(cell);
		if (!StringUtil.isNullOrBlank(comment)) {
			return parseComments(comment, cell.getColumn(), cell.getRow());
		}
		return null;
	}
	
	/**
	 * 合并行
	 */
	private static int rowSpanOf(DataCell cell) {
		if (StringUtil.isNullOrBlank(cell.getProperty("rowspan")))
			return 1;
		else
			return Integer.parseInt(cell.getProperty("rowspan"));
	}
	/**
	 * 合并列
	 */
	private static int colSpanOf(DataCell cell) {
		if (StringUtil.isNullOrBlank(cell.getProperty("colspan")))
			return 1;
		else
			return Integer.parseInt(cell.getProperty("colspan"));
	}

	/**
	 * Zero-based sheet column and row of the section's top-left marker; note that the constructor
	 * takes the column first.
	 */
	static class SectionOrigin implements Serializable {
        private static final long serialVersionUID = 1L;
		int row ;
		int col ;
		SectionOrigin(int col, int row) {
			this.row = row; this.col=col;
		}
		
		int getRow() {
			return this.row;
		}
		
		int getCol() {
			return this.col;
		}
	}
	
	/**
	 * 区块页头或页脚的一行
	 *
	 */
	static class SectionFooterBlock implements Serializable {
        private static final long serialVersionUID = 1L;
		List<HtmlTableCell> cells = new LinkedList<HtmlTableCell>();

		/**
		 * Returns the first cell classed as either title or subtitle, whichever comes first in the
		 * row.
		 */
		public HtmlTableCell findTitleCell() {
			for (HtmlTableCell c : this.cells) {
				if ("title".equalsIgnoreCase(c.getAttribute("class"))) {
					return c;
				} else if("subtitle".equalsIgnoreCase(c.getAttribute("class"))) {
					return c;
				}
			}

			return null;
		}
		
		/**
		 * A line is blank when none of its content elements has text left after replacing HtmlUtil
		 * blanks with spaces and trimming; cells with no content count as blank.
		 */
		public boolean isBlank() {
			for(HtmlTableCell cell: this.cells) {
				for(HtmlElement e: cell.getElements()) {
					if(e instanceof HtmlContent) {
						String str = ((HtmlContent)e).getContent();
						if(str!=null && !StringUtil.isNullOrBlank(str.replace(StringUtil.htmlBlank(1), " ").trim())) {
							return false;
						}
					}
				}
			}
			return true;
		}
	}
}
