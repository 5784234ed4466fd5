/*
 * Reads one report section from a spreadsheet template through Apache POI, finding the table by
 * cell comments written as JSON: a comment with a "header" key marks the top-left cell and one
 * with "bottomRight" marks the bottom-right corner. readDefine drives the process. It sorts the
 * rows above the table into header or body lines of HTML cells, and takes the rows below it as
 * footer lines until a row whose first comment has a "section" key. Column-header and data cells
 * become DataCell objects held in two DynaDataCellHolder grids, wrapped in a
 * FreeReportDefineResultSet. Cell styles become inline CSS strings through buildCellCss, which
 * handles HSSF and XSSF styles separately. getTopLeftCell must run before the other steps because
 * it sets topLeftDef, and the later steps rely on origin and bottomRight being set first.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.frontend.report.result.CellCoordinate;
import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.Depend;
import com.dc.bicenter.frontend.report.result.DynaDataCellHolder;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.MultiDataCell;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlTableCell;
import com.dc.bicenter.frontend.web.html.HtmlUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Section definition read from a POI sheet. The state it fills, such as origin, bottomRight,
 * title, the header, body and footer lines and resultSet, is not declared in this class and comes
 * from ReportSectionDefine.
 */
public class ReportSectionPoiDefine extends ReportSectionDefine  implements  Serializable{

  private static final long serialVersionUID = 1L;

  /**
   * Returns the row index where the next section begins, or -1 when no row below the table carries
   * a "section" comment. Any failure is rethrown as a BicenterException, so callers see a single
   * exception type.
   */
  public int readDefine(Workbook wb, Sheet sheet, SqlDefineManager sqlDefManager, Map<String, ParamDefine> mapParamDefs, int rowFrom) {

    // Merged regions are read once and passed to every helper, so each cell can be matched to the
    // region that contains it.
    List<CellRangeAddress> listMerged = ReportPoiDefine.getMergedRegions(sheet);
    int nextTableIndex = -1;
    try {
      Cell cellTopLeft = getTopLeftCell(sheet, rowFrom);
      // Every later position is measured from origin, which is the column and row of the cell
      // whose comment holds "header".
      origin = new SectionOrigin(cellTopLeft.getColumnIndex(), cellTopLeft.getRowIndex());
      // The search for the bottom-right marker starts at the origin row, so a marker above the
      // table is never taken as the corner.
      bottomRight = getBottomRightPos(sheet, listMerged, origin.getRow());
      LinkedList<SectionFooterBlock> lines = new LinkedList<SectionFooterBlock>();
      int onlyHeaderLineRow = 0;
      // Covers rows from rowFrom up to, but not including, the row just above origin, which is
      // read later as topHeaders. For example, rowFrom 0 and origin row 4 turn rows 0 to 2 into
      // lines.
      for (int r = rowFrom; r < origin.getRow() - 1; r++) {
        SectionFooterBlock line = this.createSectionLine(wb, sheet, listMerged, r);
        lines.add(line);
        // title and subtitle stay non-blank once createSectionLine sets them, so every later row
        // moves onlyHeaderLineRow forward. If the title is found on the first of three lines, the
        // value ends at 3 and all three lines become header lines.
        if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(title))
          onlyHeaderLineRow = r - rowFrom + 1;

        if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(subtitle))
          onlyHeaderLineRow = r - rowFrom + 1;
      }

      // The first onlyHeaderLineRow lines are copied into headerLines through a raw List cast.
      if (onlyHeaderLineRow > 0)
        for (int r = 0; r < onlyHeaderLineRow; r++) {
          ((List) this.headerLines).add(lines.get(r));
        }

      // Runs only when some lines remain past the header count. addAll with an index inserts the
      // whole lines list into bodyLines at position onlyHeaderLineRow.
      if (onlyHeaderLineRow < lines.size()) {
        this.bodyLines.addAll(onlyHeaderLineRow, lines);
      }

      // Footer rows start two rows below bottomRight, because the row directly below it is read as
      // bottomHeaders. The first row whose leading comment has "section" ends the footer and
      // becomes the return value.
      for (int r = bottomRight.getY() + 2; r <= sheet.getLastRowNum(); r++) {
        if (this.isNewSection(sheet, r)) {
          nextTableIndex = r;
          break;
        }

        SectionFooterBlock line = this.createSectionLine(wb, sheet, listMerged, r);
        this.footerLines.add(line);
      }

      // Number of rows in the sheet, that is, the last row index plus one.
      int maxRow = sheet.getLastRowNum() + 1;
      Row row = sheet.getRow(rowFrom);
      int scanRow = rowFrom;
      // Searches downward for the first existing row at or after rowFrom. The first pass fetches
      // rowFrom again, and the loop gives up with an error once it has looked past 1000 rows.
      while (null == row) {
        row = sheet.getRow(scanRow++);
        if (scanRow > 1000)
          throw new BicenterException("读表样错：未读到有效内容！");
      }
      // getLastCellNum of that first row sets how many columns are scanned for topHeaders and
      // bottomHeaders.
      int maxColumnCount = row.getLastCellNum(); // 最大列数
      // getTopLeftCell only accepts a comment that has "header", so the key exists here. org.json
      // still throws when its value is not a JSON object.
      JSONObject objHeader = topLeftDef.getJSONObject("header");
      // 读取行表头栏数
      if (objHeader.has("row"))
        rowHeaderWidth = objHeader.getInt("row");
      else if (objHeader.has("rowHeaderWidth"))
        rowHeaderWidth = objHeader.getInt("rowHeaderWidth");
      else
        rowHeaderWidth = 0;
      // 读取列表头栏数
      if (objHeader.has("col"))
        colHeaderHeight = objHeader.getInt("col");
      else if (objHeader.has("colHeaderHeight"))
        colHeaderHeight = objHeader.getInt("colHeaderHeight");
      else
        colHeaderHeight = 0;

      // Rejects a column header that would use up every row from origin to the end of the sheet.
      // With origin row 2 and last row 9, maxRow is 10, so the height must be below 8.
      if (colHeaderHeight >= maxRow - origin.getRow())
        throw new BicenterException("表样定义错误：列表头高度超出报表高度！");

      // The value is trimmed and lower-cased. A missing key yields an empty string, and parsing is
      // then skipped.
      printColWidths = ((String) readJSONField(topLeftDef, "printColWidths", "")).trim().toLowerCase();
      if (printColWidths.length() > 0) {
        PrintableReportPage.parsePrintColWidths(printColWidths);
      }
      // 读取可编辑区域
      if (topLeftDef.has("editableAreas")) {
        // Each editableAreas entry is read as a string and registered with the validatePattern
        // from the top-left comment, which defaults to "number". Every entry uses the same
        // pattern.
        JSONArray jsonEditableCells = topLeftDef.getJSONArray("editableAreas");
        for (int index = 0; index < jsonEditableCells.length(); index++) {
          String validatePattern = readJSONField(topLeftDef, "validatePattern", "number");
          addEditableCell(jsonEditableCells.getString(index).trim(), validatePattern);
        }
      }
      // Collects the non-blank texts from the row just above origin and the row just below
      // bottomRight. Blank cells are skipped, so positions in topHeaders and bottomHeaders do not
      // line up with column indexes.
      for (int col = 0; col < maxColumnCount; col++) {
        Cell cell = null;
        // The row above origin is used only when it is at or after rowFrom, so a row belonging to
        // an earlier section is never read.
        if ((origin.getRow() - 1) >= rowFrom) {
          row = sheet.getRow(origin.getRow() - 1);
          if (null != row) {
            cell = row.getCell(col);
            if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(getCellText(cell)))
              topHeaders.add(getCellText(cell));// 上面一行的文本内容
          }
        }
        // The row below the table is read only when bottomRight is not on the last row of the
        // sheet.
        if (bottomRight.getY() < maxRow - 1) {
          row = sheet.getRow(bottomRight.getY() + 1);
          if (null != row) {
            cell = row.getCell(col);
            if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(getCellText(cell)))
              bottomHeaders.add(getCellText(cell));
          }
        }
      }

      // The width is the difference of the two column indexes. Origin at column 1 and bottomRight
      // at column 6 give 5.
      int dataColumnCount = bottomRight.getX() - origin.getCol(); // 数据栏数
      int colHeaderRowFrom = origin.getRow();
      int colHeaderColumnFrom = origin.getCol();
      DynaDataCellHolder holderColHeader = null;
      // The column-header grid covers colHeaderHeight rows starting at the origin row. When the
      // height is 0 it stays null, and the result set receives null.
      if (colHeaderHeight > 0) {
        // 列表头栏数据
        holderColHeader = new DynaDataCellHolder(dataColumnCount, colHeaderHeight);
        for (int r = colHeaderRowFrom; r < colHeaderRowFrom + colHeaderHeight; r++) {
          row = sheet.getRow(r);
          // A row missing from the sheet leaves its grid row unset.
          if (null == row)
            continue;

          for (int col = colHeaderColumnFrom; col <= bottomRight.getX(); col++) {
            Cell cell = row.getCell(col);
            try {
              // Local coordinates relative to the header start are passed along. createDataCell
              // uses them for the access id and the same-row formula check.
              DataCell dataCell = createDataCell(wb, sheet, cell, r, col, mapParamDefs, listMerged, sqlDefManager, col - colHeaderColumnFrom, r - colHeaderRowFrom);
              holderColHeader.setCell(col - colHeaderColumnFrom, r - colHeaderRowFrom, dataCell);
              // The flag becomes true as soon as any header cell's CSS contains a background, and
              // it then stays true for the rest of the section.
              if (!userdefHeaderBg) {
                String style = dataCell.getProperty("style");
                if (style != null && style.indexOf("background") >= 0)
                  userdefHeaderBg = true;
              }
              // 单元格合并
              int mergedCellCount = 0;
              // A horizontal merge puts the same DataCell in every slot it spans and moves col
              // past them. A merge from column 1 to 3 gives a count of 2, fills slots 1 to 3, and
              // resumes at column 4. Rows covered by a vertical merge are still visited on their
              // own.
              CellRangeAddress range = ReportPoiDefine.findMergedRegion(listMerged, cell);
              if (null != range) {
                mergedCellCount = range.getLastColumn() - range.getFirstColumn();
              }
              for (int n = 0; n < mergedCellCount; n++)
                holderColHeader.setCell(col - colHeaderColumnFrom + n + 1, r - colHeaderRowFrom, dataCell);

              col += mergedCellCount;
            } catch (Exception ex) {
              // The message names the cell in letter-and-row form, with the row made 1-based, and
              // adds its text. The original exception is kept as the cause.
              String msg = null;
              msg = "单元格 %s 定义出错：%s！";
              msg = String.format(msg, CellCoordinate.getAlphabet(new Coordinate<Integer>(col, r + 1, 0)), getCellText(cell));
              throw new BicenterException(msg, ex);
            }
          }
        }
      }

      // 生成数据单元
      Map<Integer, String> mapBkClolorText = new HashMap<Integer, String>();
      // The data height is bottomRight row minus origin row minus colHeaderHeight. Origin row 3,
      // header height 2 and bottomRight row 10 give 5, and data reading starts at row rf = 5.
      int dataRowCount = bottomRight.getY() - origin.getRow() - colHeaderHeight;
      DynaDataCellHolder holder = new DynaDataCellHolder(dataColumnCount, dataRowCount);
      int rf = origin.getRow() + colHeaderHeight;// 数据行开始行
      int cf = origin.getCol();
      for (int r = rf; r <= bottomRight.getY(); r++) {
        String mergedBkColors = null;
        row = sheet.getRow(r);
        if (null == row)
          continue;

        for (int col = cf; col <= bottomRight.getX(); col++) {
          Cell cell = row.getCell(col);
          // cf always equals the origin column, so this test picks the first column of each row.
          // That cell's comment can carry otherBackgroundColors, which then applies to every cell
          // of the row.
          if (cf == origin.getCol() && col == cf) {// 最左一列，检查批注
            JSONObject objComments = parseComments(sheet, r, col);
            if (null != objComments)// 找到非空批注
            {
              // The value is first read as a string. If that read throws, it is read again as an
              // integer count of extension columns.
              try {
                mergedBkColors = readJSONField(objComments, "otherBackgroundColors", null);// 其他背景
              } catch (Exception ex) {
                Integer count = readJSONField(objComments, "otherBackgroundColors", 0);// 其他背景
                StringBuilder sb = new StringBuilder();
                // Joins, with commas, the background of each of the count cells to the right of
                // bottomRight in the same row. With bottomRight at column 6 and a count of 2,
                // columns 7 and 8 are read, giving something like "#FF0000;,transparent".
                for (int n = 0; n < count; n++) {
                  sb.append(this.getBackgroundCss(row.getCell(bottomRight.getX() + 1 + n)));// 右边扩展列中每一列的css
                  if (n != count - 1)
                    sb.append(",");
                }
                // A count of 0 leaves mergedBkColors null, so no bkColors property is set from it.
                if (sb.length() > 0)
                  mergedBkColors = sb.toString();
              }
            }
          }
          try {
            DataCell dataCell = createDataCell(wb, sheet, cell, r, col, mapParamDefs, listMerged, sqlDefManager, col - cf, r - rf);
            if (null != mergedBkColors)
              dataCell.setProperty("bkColors", mergedBkColors);
            else if (mapBkClolorText.containsKey(r))
              dataCell.setProperty("bkColors", mapBkClolorText.get(r));
            // Grid positions are taken relative to the start of the data area (rf, cf), not to
            // origin.
            holder.setCell(col - cf, r - rf, dataCell);
            // 单元格合并
            int mergedCellCount = 0;
            CellRangeAddress range = ReportPoiDefine.findMergedRegion(listMerged, cell);
            if (null != range) {
              mergedCellCount = range.getLastColumn() - range.getFirstColumn();
            }
            for (int n = 0; n < mergedCellCount; n++)
              holder.setCell(col - cf + n + 1, r - rf, dataCell);

            col += mergedCellCount;
          } catch (Exception ex) {
            String msg = null;
            msg = "单元格 %s 定义出错：%s！";
            msg = String.format(msg, CellCoordinate.getAlphabet(new Coordinate<Integer>(col, r + 1, 0)), getCellText(cell));
            throw new BicenterException(msg, ex);
          }
        }
      }

      boolean hasBorder = true;
      // Borders stay on only when neither the header object nor the top-left comment sets
      // hasBorder to false. Both default to true.
      boolean border = readJSONField(objHeader, "hasBorder", true).booleanValue() && readJSONField(topLeftDef, "hasBorder", true).booleanValue();
      hasBorder = border;
      // The result set combines the column-header grid, which may be null, the row-header width
      // and the data grid.
      FreeReportDefineResultSet _resultSet = new FreeReportDefineResultSet(holderColHeader, rowHeaderWidth, holder);
      _resultSet.setHasBorder(hasBorder);
      this.resultSet = _resultSet;
    } catch (Exception ex) {
      // The stack trace is printed first. A BicenterException is then rethrown unchanged, and any
      // other exception is wrapped with a generic message.
      ex.printStackTrace();
      if (ex instanceof BicenterException)
        throw (BicenterException) ex;

      throw new BicenterException("读表样定义出错！", ex);
    }

    return nextTableIndex;
  }

  /**
   * Scans rows from rowFrom, and within each row the columns from 0. It returns the first cell
   * whose comment parses to JSON with a "header" key, and stores that JSON in topLeftDef as a side
   * effect. It throws when no such cell exists.
   */
  public Cell getTopLeftCell(Sheet sheet, int rowFrom) {
    for (int r = rowFrom; r <= sheet.getLastRowNum(); r++) {
      Row row = sheet.getRow(r);
      if (null == row)
        continue;

      for (int col = 0; col < row.getLastCellNum(); col++) {
        Cell cell = row.getCell(col);
        JSONObject objComments = parseComments(sheet, r, col);
        if (null != objComments && objComments.has("header")) {
          topLeftDef = objComments;
          return cell;
        }
      }
    }
    throw new BicenterException("未标记报表表格左上角单元格! 语法: header:{...} ");
  }

  /**
   * Returns null for a missing or blank comment. Otherwise it delegates to the string overload,
   * which takes the column before the row.
   */
  public static JSONObject parseComments(Sheet sheet, int rowIndex, int columnIndex) {
    String comment = getCellComment(sheet, rowIndex, columnIndex);
    if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(comment)) {
      return parseComments(comment, columnIndex, rowIndex);
    }
    return null;
  }

  /**
   * Returns an empty string rather than null when there is no comment, so callers can call trim on
   * the result safely.
   */
  private static String getCellComment(Sheet sheet, int rowIndex, int columnIndex) {
    String comment = "";
    if (null != sheet && columnIndex > -1 && rowIndex > -1 && sheet.getCellComment(rowIndex, columnIndex) != null) {
      comment = sheet.getCellComment(rowIndex, columnIndex).getString().getString();
    }
    return comment;
  }

  /**
   * Scans from the last row up to startRow, and within each row from the right. The loop never
   * breaks, so the last match wins: the topmost marked row, and within it the leftmost marked
   * column. When the marked cell is merged, the result is the region's last column and last row,
   * as (column, row).
   */
  public static Coordinate<Integer> getBottomRightPos(Sheet sheet, List<CellRangeAddress> listCell, int startRow) {
    int colLastest = -1;
    int bottomFirstRow = -1;
    int rowEndLocation = sheet.getLastRowNum();

    int realMaxCol = getMaxColumnCount(sheet, startRow, sheet.getLastRowNum());
    for (int row = rowEndLocation; row >= startRow; row--) {
      Row firstRowText = sheet.getRow(row);
      if (null == firstRowText)
        continue;

      for (int col = realMaxCol - 1; col >= 0; col--) {
        Cell firstText = firstRowText.getCell(col);
        if (hasBottomRightMark(sheet, row, col)) {
          colLastest = col;
          bottomFirstRow = row;
          CellRangeAddress range = ReportPoiDefine.findMergedRegion(listCell, firstText);
          if (null != range) {
            colLastest = range.getLastColumn();
            bottomFirstRow = range.getLastRow();
          }
        }
      }
    }
    if (-1 < bottomFirstRow)
      return new Coordinate<Integer>(colLastest, bottomFirstRow, 0);
    throw new BicenterException("未标记报表表格右下角单元格! 语法: bottomRight:'' ");
  }

  /**
   * Returns the largest getLastCellNum among existing rows in the range, which is one past the
   * last cell index. It returns -1 when no row exists.
   */
  private static int getMaxColumnCount(Sheet sheet, int rowFrom, int rowTo) {
    short realMaxCol = -1;
    for (int n = rowFrom; n <= rowTo; n++) {
      Row rowSingle = sheet.getRow(n);
      if (null != rowSingle) {
        realMaxCol = realMaxCol < rowSingle.getLastCellNum() ? rowSingle.getLastCellNum() : realMaxCol;
      }
    }
    return realMaxCol;
  }

  /**
   * True only when the cell's comment parses and has a "bottomRight" key. The key's value is
   * ignored.
   */
  private static boolean hasBottomRightMark(Sheet sheet, int rowIndex, int columnIndex) {
    JSONObject comment = parseComments(sheet, rowIndex, columnIndex);
    if (null != comment) {
      if (comment.has("bottomRight"))
        return true;
    }
    return false;
  }

  /**
   * Builds the HTML cells of one row outside the table. Cells marked isTitle or isSubtitle fill
   * title or subtitle, but only while those are still blank.
   */
  public SectionFooterBlock createSectionLine(Workbook wb, Sheet sheet, List<CellRangeAddress> listMerged, int r)
      throws JSONException {
    SectionFooterBlock line = new SectionFooterBlock();
    Row row = sheet.getRow(r);
    // For a missing row, the nearest existing row above it supplies the cell count, which is its
    // getLastCellNum minus the origin column. That many empty cells are added so the line keeps
    // the table's shape. If no row is found, the line is empty.
    if (null == row) {
      int lastLocateCell = r;
      while (null == row) {
        lastLocateCell--;
        row = sheet.getRow(lastLocateCell);
        if (lastLocateCell < 1)
          break;
      } // 往上找有效行，为格式
      if (null == row)
        return line;
      int cellCount = row.getLastCellNum() - origin.getCol();
      for (int n = 0; n < cellCount; n++) {
        line.cells.add(new HtmlTableCell());
      }
      return line;
    }
    for (int col = 0; col <= row.getLastCellNum(); col++) {
      Cell oCell = row.getCell(col); // 原始单元格
      boolean canFound = false;
      boolean canFoundSubtitle = false;
      // Title and subtitle flags are checked only on cells with non-blank text. One cell can carry
      // both flags, and tdTag then prefers the title.
      if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(HtmlUtil.toStringContent(getCellText(oCell)))) {

        JSONObject objComments = parseComments(sheet, r, col);
        if (null != objComments) {
          if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(title)) {
            canFound = readJSONField(objComments, "isTitle", false).booleanValue();
            if (canFound)
              title = getCellText(oCell);
          }
          if (com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(subtitle)) {
            canFoundSubtitle = readJSONField(objComments, "isSubtitle", false).booleanValue();
            if (canFoundSubtitle)
              subtitle = getCellText(oCell);
          }
        }
      }
      int tdTag = 0;
      if (canFound)
        tdTag = 1;
      else if (canFoundSubtitle)
        tdTag = 2;

      // A merged cell becomes one HTML cell with colspan equal to the region width, and the loop
      // skips the covered columns. Otherwise a cell is kept only when it has a comment or lies at
      // or left of bottomRight's column, so uncommented cells right of the table are dropped.
      CellRangeAddress range = ReportPoiDefine.findMergedRegion(listMerged, oCell);
      if (null != range) {
        int span = range.getLastColumn() - range.getFirstColumn();
        line.cells.add(createHtmlCell(wb, sheet, oCell, span + 1, listMerged, tdTag));
        col += span;
      } else if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(getCellComment(sheet, r, col).trim())
          || col <= bottomRight.getX()) {
        // A colspan of 0 means createHtmlCell adds no colspan attribute.
        line.cells.add(createHtmlCell(wb, sheet, oCell, 0, listMerged, tdTag));
      }
    }
    return line;
  }

  // tdTag: 1 标题，2 副标题
  private static HtmlTableCell createHtmlCell(Workbook wb, Sheet sheet, Cell oCell, int colspan, List<CellRangeAddress> listMerged,
      int tdTag) {
    // The text is converted by HtmlUtil.toHtmlContent, and a title is wrapped in an h3. Every cell
    // gets nowrap plus inline CSS from getCellCss, and title or subtitle cells also get a matching
    // class.
    String text = getCellText(oCell);
    HtmlTableCell td = new HtmlTableCell();
    if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(text)) {
      HtmlContent content = new HtmlContent();
      String html = HtmlUtil.toHtmlContent(text);
      if (tdTag == 1) {
        html = String.format("<h3 style='margin-bottom:0;'>%s</h3>", html);
      }
      content.setContent(html);
      td.addHtmlElement(content);
    }
    if (colspan > 1) {
      td.setAttribute("colspan", Integer.toString(colspan));
    }
    td.setAttribute("style", getCellCss(wb, sheet, oCell, listMerged));
    td.setAttribute("nowrap", "true");
    if (tdTag == 1) {
      td.setAttribute("class", "title");
    } else if (tdTag == 2) {
      td.setAttribute("class", "subtitle");
    }
    return td;
  }

  /**
   * The border-aware form of buildCellCss, so sides without a border style are written out as
   * zero.
   */
  private static String getCellCss(Workbook wb, Sheet sheet, Cell oCell, List<CellRangeAddress> listMerged) {
    return buildCellCss(wb, sheet, oCell, listMerged, false);
  }

  /**
   * Builds an inline CSS string from the cell style: fill and font colour, a background image for
   * two fill-pattern codes, alignment and indent, zero borders, vertical text, bold, and a width
   * taken from the comment's minWidth. A null cell gives all-zero borders, or an empty string when
   * borders are ignored.
   */
  private static String buildCellCss(Workbook wb, Sheet sheet, Cell oCell, List<CellRangeAddress> listMerged, boolean ignoreBorder) {
    if (oCell == null) {
      if (!ignoreBorder) {
        return "border-left:0;border-top:0;border-right:0;border-bottom:0;";
      }
      return "";
    }
    CellStyle cellStyle = oCell.getCellStyle();
    // The data format object is used only when the alignment is 0, to check for a text format.
    DataFormat dataFormat = wb.createDataFormat();
    if (cellStyle == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    // HSSF colours come from the indexed palette. The fill is skipped when it uses the AUTOMATIC
    // index, and a black font colour is left out so the page default applies.
    if (cellStyle instanceof HSSFCellStyle) {
      if (cellStyle.getFillForegroundColor() != IndexedColors.AUTOMATIC.getIndex()) {
        HSSFColor fillColor = (HSSFColor) cellStyle.getFillForegroundColorColor();
        sb.append(String.format("background:#%s;",
            toHexColor(fillColor.getTriplet()[0], fillColor.getTriplet()[1], fillColor.getTriplet()[2])));
      }
      HSSFColor fontColor = ((HSSFCellStyle) cellStyle).getFont(wb).getHSSFColor((HSSFWorkbook) wb);
      if (fontColor != null) {
        String hex = toHexColor(fontColor.getTriplet()[0], fontColor.getTriplet()[1], fontColor.getTriplet()[2]);
        if (!"000000".equals(hex)) {
          sb.append(String.format("color:#%s;", hex));
        }
      }
    } else if (cellStyle instanceof XSSFCellStyle) {
      // XSSF colours come as ARGB hex, and substring(2) drops the alpha byte. For example,
      // "FFFF0000" becomes "FF0000".
      XSSFColor fillColor = (XSSFColor) cellStyle.getFillForegroundColorColor();
      if (fillColor != null) {
        sb.append(String.format("background:#%s;", fillColor.getARGBHex().substring(2)));
      }
      XSSFColor fontColor = ((XSSFCellStyle) cellStyle).getFont().getXSSFColor();
      if (fontColor != null) {
        String hex = fontColor.getARGBHex().substring(2);
        if (!"000000".equals(hex)) {
          sb.append(String.format("color:#%s;", hex));
        }
      }
    }
    short fillPattern = cellStyle.getFillPattern();
    if (fillPattern == 18 || fillPattern == 17) {
      sb.append("background-image:url(images/Pattern14.gif);");
    }
    // 文本前导空格数，作为缩进
    int leadingSpaces = 0;
    String text = getCellText(oCell);
    if (text != null && text.trim().length() > 0) {
      for (; leadingSpaces < text.length() - 1 && text.substring(leadingSpaces, leadingSpaces + 1).equals(" "); leadingSpaces++) {
      }
    }
    // The switch maps alignment codes 1, 2 and 3 to left, center and right. For left or right, the
    // indent in em is the style indention plus the leading-space count, so an indention of 2 on a
    // left-aligned cell gives padding-left:2em.
    short alignment = cellStyle.getAlignment();
    short indention = cellStyle.getIndention();
    if (alignment != 0) {
      int indent = indention + leadingSpaces;
      switch (alignment) {
        case 1:
          sb.append("text-align:left;");
          if (indent > 0) {
            sb.append(String.format("padding-left:%dem;", indent));
          }
          break;
        case 2:
          sb.append("text-align:center;");
          break;
        case 3:
          sb.append("text-align:right;");
          if (indent > 0) {
            sb.append(String.format("padding-right:%dem;", indent));
          }
          break;
        default:
          break;
      }
    } else {
      // With alignment 0, the text is left-aligned only when the cell's data format starts with
      // "@".
      String format = dataFormat.getFormat(cellStyle.getDataFormat());
      if (format != null && format.indexOf("@") == 0) {
        sb.append("text-align:left;");
      }
      if (leadingSpaces > 0) {
        sb.append(String.format("padding-left:%dem;", leadingSpaces));
      }
    }
    // A side whose border style is 0 is written as border:0. For a merged region, the right and
    // bottom sides come from the region's bottom-right cell, because that cell draws those edges.
    if (!ignoreBorder) {
      CellRangeAddress range = ReportPoiDefine.findMergedRegion(listMerged, oCell);
      if (cellStyle.getBorderLeft() == 0) {
        sb.append("border-left:0;");
      }
      if (cellStyle.getBorderTop() == 0) {
        sb.append("border-top:0;");
      }
      if (range == null) {
        if (cellStyle.getBorderRight() == 0) {
          sb.append("border-right:0;");
        }
        if (cellStyle.getBorderBottom() == 0) {
          sb.append("border-bottom:0;");
        }
      } else {
        // 合并单元格的右、下边框取右下角单元格
        CellStyle lastCellStyle = sheet.getRow(range.getLastRow()).getCell(range.getLastColumn()).getCellStyle();
        if (lastCellStyle != null) {
          if (lastCellStyle.getBorderRight() == 0) {
            sb.append("border-right:0;");
          }
          if (lastCellStyle.getBorderBottom() == 0) {
            sb.append("border-bottom:0;");
          }
        }
      }
    }
    // Rotation values 90, -90 and 255 render as vertical text one em wide.
    short rotation = cellStyle.getRotation();
    if (rotation == 90 || rotation == -90 || rotation == 255) {
      sb.append("orientation:vertical;width:1em;word-break:break-all;");
    }
    Font font = wb.getFontAt(cellStyle.getFontIndex());
    if (!"宋体".equalsIgnoreCase(font.getFontName())) {
    }
    if (12 != font.getFontHeightInPoints()) {
    }
    // Bold fonts are marked with font-weight:bolder.
    if (font.getBold()) {
      sb.append(String.format("font-weight:bolder;"));
    }
    // minWidth from the comment becomes a CSS width exactly as written. A JSONException while
    // reading it is ignored, so the rest of the CSS is still returned.
    JSONObject objComments = parseComments(sheet, oCell.getRowIndex(), oCell.getColumnIndex());
    if (objComments != null) {
      try {
        String minWidth = readJSONField(objComments, "minWidth", null);
        if (minWidth != null) {
          sb.append(String.format("width:%s;", minWidth));
        }
      } catch (JSONException ex) {
      }
    }
    return sb.toString();
  }

  /**
   * Numeric cells with a General or "@" built-in format lose their fraction when it is zero: 3.0
   * gives "3", and 2.5 gives "2.5". Other cells give their trimmed toString, and a null or blank
   * cell gives "".
   */
  private static String getCellText(Cell oCell) {
    if (oCell != null && !com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(oCell.toString())) {
      if (oCell.getCellType() == Cell.CELL_TYPE_NUMERIC && ("General".equalsIgnoreCase(BuiltinFormats.getBuiltinFormat(oCell.getCellStyle().getDataFormat()))
          || "@".equalsIgnoreCase(BuiltinFormats.getBuiltinFormat(oCell.getCellStyle().getDataFormat())))) {
        double numericValue = oCell.getNumericCellValue();
        if (numericValue % 1.0 == 0.0) {
          return Integer.valueOf((int) numericValue).toString();
        }
        return Double.valueOf(numericValue).toString();
      }
      return oCell.toString().trim();
    }
    return "";
  }

  /**
   * Joins the three channels as two-digit uppercase hex. For example, (255, 0, 10) gives "FF000A".
   */
  private static String toHexColor(int red, int green, int blue) {
    return toHexByte(red) + toHexByte(green) + toHexByte(blue);
  }

  /**
   * Pads the value to at least two hex digits with a leading zero, so 10 gives "0A".
   */
  private static String toHexByte(int value) {
    StringBuilder sb = new StringBuilder(Integer.toHexString(value));
    while (sb.length() < 2) {
      sb.insert(0, "0");
    }
    System.out.println(sb);
    return sb.toString().toUpperCase();
  }

  /**
   * Only the first comment found in the row decides the result, returning whether it has a
   * "section" key. Later comments in the same row are not checked.
   */
  public boolean isNewSection(Sheet sheet, int r) {
    Row row = sheet.getRow(r);
    if (row == null) {
      return false;
    }
    for (int col = 0; col < row.getLastCellNum(); col++) {
      JSONObject objComments = parseComments(sheet, r, col);
      if (objComments != null) {
        return objComments.has("section");
      }
    }
    return false;
  }

  /**
   * Turns one template cell and its JSON comment into a DataCell. The cell kind is plain text, a
   * formula, one expression, a MultiDataCell with a MessageFormat pattern, or an embedded
   * multi-cell grid. Options from the comment become properties. The method also changes section
   * state: expandable, sensitive, mergeRow, supportPartPrint, hideIfCells, printAttrMan and the
   * editable cell set.
   */
  private DataCell createDataCell(Workbook wb, Sheet sheet, Cell oCell, int row, int col, Map<String, ParamDefine> mapParamDefs,
      List<CellRangeAddress> listMerged, SqlDefineManager sqlDefManager, int localCol, int localRow) throws JSONException {
    try {
      Dimension embedSize = null;
      String moneyFormat = null;
      String printDef = null;
      SpecialCellStyleDefine specialStyle = null;
      boolean mergeRow = false;
      Integer mergeRowBy = null;
      QueryDefine queryDefine = null;
      GroupDefine groupDefine = null;
      PrintRowAttributeDefine printRowDefine = null;
      String hideIf = null;
      Object hideIfValue = null;
      String accessControl = null;
      JSONObject objComments = parseComments(sheet, row, col);
      if (objComments != null) {
        accessControl = readJSONField(objComments, "accessControl", null);
        JSONObject objSql = readJSONField(objComments, "sql", null);
        // An "sql" object both tags the cell with a query definition and registers its group-bys
        // and afterExpand flag in sqlDefManager.
        if (objSql != null) {
          queryDefine = readQueryDefine(objSql, oCell, sheet);
          registerSqlDefine(objSql, sqlDefManager, sheet);
        }
        try {
          JSONObject objHideIf = readJSONField(objComments, "hideIf", null);
          // In object form, hideIf holds the condition under "if" and an optional replacement
          // value under "replaceVal".
          if (objHideIf != null) {
            hideIf = readJSONField(objHideIf, "if", null);
            hideIfValue = readJSONField(objHideIf, "replaceVal", null);
          }
        } catch (ClassCastException ex) {
        }
        // hideIf 也可直接写为条件字符串
        if (hideIf == null) {
          hideIf = readJSONField(objComments, "hideIf", null);
        }
        groupDefine = readGroupDefine(objComments);
        specialStyle = readSpecialStyle(objComments);
        printDef = readJSONField(objComments, "print", null);
        readEditable(objComments, oCell);
        // Setting mergeRowBy alone is enough to turn on row merging.
        mergeRow = readJSONField(objComments, "mergeRow", false).booleanValue();
        mergeRowBy = readJSONField(objComments, "mergeRowBy", null);
        if (mergeRowBy != null) {
          mergeRow = true;
        }
        JSONObject objMoney = readJSONField(objComments, "money", null);
        if (objMoney != null) {
          moneyFormat = readJSONField(objMoney, "format", null);
        }
        embedSize = readDataCellEmbedInfo(objComments);
        JSONObject objPrintRow = readJSONField(objComments, "printRow", null);
        if (objPrintRow != null) {
          printRowDefine = readPrintRowAttribute(objPrintRow);
        }
      }
      String cellText = getCellText(oCell);
      boolean isTitle = parseTitle(objComments, cellText);
      if (embedSize != null && (embedSize.getHeight() > 1.0 || embedSize.getWidth() > 1.0)) {
        DataCell multiCell = new MultiDataCell((int) embedSize.getWidth(), (int) embedSize.getHeight(), null);
        String[] parts = cellText.split("[,，]");
        List<Object> values = new ArrayList<Object>();
        for (String part : parts) {
          String exprText = part.trim();
          String exprBody = exprText.substring(2, exprText.length() - 1);
          try {
            values.add(parseExpression(exprBody));
          } catch (Exception ex) {
            values.add(String.format("#Err(%s)", ex.getMessage()));
          }
        }
        multiCell.setValue(values);
      } else {
        ExpressionString exprString = ExpressionString.parse(cellText);
        if (exprString.getExprs() != null) {
          if ("{0}".equals(exprString.getPattern())) {
            new DataCell().setValue(exprString.getExprs().get(0));
          } else {
            DataCell multiCell = new MultiDataCell();
            multiCell.setValue(exprString.getExprs());
            ((MultiDataCell) multiCell).setPattern(exprString.getPattern());
          }
        } else {
          String formula = getCellFormula(oCell);
          if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(formula)) {
            String convertedFormula = covertCellCoordinate(formula, origin, rowHeaderWidth, colHeaderHeight);
            DataCell formulaCell = new FormulaDataCell();
            formulaCell.setValue(convertedFormula);
            if (isCalcInSameRow(convertedFormula, localRow)) {
              formulaCell.setProperty("calcSameRow", "T");
            }
            removeEditableCell(CellCoordinate.getAlphabet(new Coordinate<Integer>(oCell.getColumnIndex(), oCell.getRowIndex() + 1, 0)));
          } else {
            new DataCell().setValue(getCellText(oCell));
          }
        }
      }
      // Three cases follow: no expression and no embedding, expressions without embedding, and an
      // embed size above 1 in either dimension.
      String[] exprDefs = Expression.parseExpressionDefs(cellText);
      boolean hasExpr = exprDefs.length > 0;
      DataCell dataCell;
      if (!hasExpr && (embedSize == null || !(embedSize.getHeight() > 1.0) && !(embedSize.getWidth() > 1.0))) {
        String formula = getCellFormula(oCell);
        // The formula's cell references are converted by covertCellCoordinate relative to origin
        // and the header sizes. calcSameRow is set when isCalcInSameRow reports so for localRow.
        // Formula cells are also removed from the editable set.
        if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(formula)) {
          String convertedFormula = covertCellCoordinate(formula, origin, rowHeaderWidth, colHeaderHeight);
          dataCell = new FormulaDataCell();
          dataCell.setValue(convertedFormula);
          if (isCalcInSameRow(convertedFormula, localRow)) {
            dataCell.setProperty("calcSameRow", "T");
          }
          removeEditableCell(CellCoordinate.getAlphabet(new Coordinate<Integer>(oCell.getColumnIndex(), oCell.getRowIndex() + 1, 0)));
        } else {
          dataCell = new DataCell();
          dataCell.setValue(getCellText(oCell));
        }
      } else if (hasExpr && (embedSize == null || !(embedSize.getHeight() > 1.0) && !(embedSize.getWidth() > 1.0))) {
        // When the whole text is exactly one expression, the cell holds the parsed Expression. A
        // parse error is stored as "#Err(message)" text instead of aborting the section, and
        // expandable becomes true if the expression is an expanding query.
        if (exprDefs.length == 1 && cellText.length() == exprDefs[0].length()) {
          dataCell = new DataCell();
          try {
            Expression expression = parseExpression(exprDefs[0]);
            dataCell.setValue(expression);
            expandable = expandable || isExpandQuery(expression);
          } catch (Exception ex) {
            ex.printStackTrace();
            dataCell.setValue(String.format("#Err(%s)", ex.getMessage()));
          }
        } else {
          // 文本中混有多个表达式，转为 MessageFormat 模式
          dataCell = new MultiDataCell();
          List<Object> values = new ArrayList<Object>();
          String pattern = cellText;
          int index = 0;
          for (String exprDef : exprDefs) {
            try {
              Expression expression = parseExpression(exprDef);
              values.add(expression);
              expandable = expandable || isExpandQuery(expression);
            } catch (Exception ex) {
              values.add(String.format("#Err(%s)", ex.getMessage()));
            }
            pattern = pattern.replace(exprDef, String.format("--leftph%drightph--", index++));
          }
          dataCell.setValue(values);
          String messagePattern = pattern.replace("{", "'{'").replace("}", "'}'").replace("--leftph", "{")
              .replace("rightph--", "}");
          ((MultiDataCell) dataCell).setPattern(messagePattern);
        }
      } else {
        // The embed width and height size the MultiDataCell. The text is split on ASCII or
        // full-width commas, and each trimmed part loses its first two characters and its last one
        // before parsing. A part shorter than three characters throws outside the inner try and is
        // wrapped by the outer handler.
        dataCell = new MultiDataCell((int) embedSize.getWidth(), (int) embedSize.getHeight(), null);
        String[] parts = getCellText(oCell).split("[,，]");
        List<Object> values = new ArrayList<Object>();
        for (String part : parts) {
          String exprText = part.trim();
          String exprBody = exprText.substring(2, exprText.length() - 1);
          try {
            values.add(parseExpression(exprBody));
          } catch (Exception ex) {
            values.add(String.format("#Err(%s)", ex.getMessage()));
          }
        }
        dataCell.setValue(values);
      }
      if (objComments != null) {
        // Plain comment fields are copied by readDataCellPlainFields before the explicit
        // properties below, so those properties win on the same key.
        readDataCellPlainFields(objComments, dataCell);
      }
      if (printDef != null) {
        dataCell.setProperty("print", printDef);
        supportPartPrint = true;
      }
      if (accessControl != null) {
        dataCell.setProperty("access.prompt", accessControl);
        // The access id joins the section id with the local column and row, so column 2 and row 0
        // give "id.2.0".
        dataCell.setProperty("access.id", String.format("%s.%d.%d", id, localCol, localRow));
        sensitive = true;
      }
      if (hideIf != null) {
        dataCell.setProperty("hideIf", hideIf);
        if (hideIfValue != null) {
          dataCell.setProperty("hideIf.val", hideIfValue.toString());
        }
        hideIfCells.add(dataCell);
      }
      if (moneyFormat != null) {
        dataCell.setProperty("moneyFormat", moneyFormat);
      }
      if (mergeRow) {
        // Without mergeRowBy, the mergeRow property is "0".
        if (mergeRowBy == null) {
          dataCell.setProperty("mergeRow", "0");
        } else {
          dataCell.setProperty("mergeRow", mergeRowBy.toString());
        }
        this.mergeRow = true;
      }
      dataCell.setFormat(getCellFormat(wb, oCell));
      dataCell.setProperty("style", getCellCss(wb, sheet, oCell, listMerged));
      if (printRowDefine != null) {
        // Keys are numbered by the map's current size, so they run printDef0, printDef1 and so on
        // while entries are only added.
        String printDefKey = "printDef" + printAttrMan.size();
        printAttrMan.put(printDefKey, printRowDefine);
        dataCell.setProperty("printRowDef", printDefKey);
        supportPartPrint = true;
      }
      int colspan = 1;
      int rowspan = 1;
      CellRangeAddress range = ReportPoiDefine.findMergedRegion(listMerged, oCell);
      if (range != null) {
        // Spans come from the merged region: a region from B2 to D3 gives colspan 3 and rowspan 2.
        // A span of 1 is not stored.
        colspan = range.getLastColumn() - range.getFirstColumn() + 1;
        rowspan = range.getLastRow() - range.getFirstRow() + 1;
      }
      if (colspan > 1) {
        dataCell.setProperty("colspan", Integer.toString(colspan));
      }
      if (rowspan > 1) {
        dataCell.setProperty("rowspan", Integer.toString(rowspan));
      }
      if (specialStyle != null) {
        dataCell.setProperty("specialStyle", specialStyle.getStyle().toString());
        if (specialStyle.getCaptions() != null) {
          dataCell.setProperty("specialCaptions", com.dc.bicenter.frontend.report.freereport.StringUtil.arrayToString(specialStyle.getCaptions()));
        }
      }
      if (groupDefine != null) {
        dataCell.setTag(groupDefine);
      }
      // When a cell has both a group and a query, the query replaces the group as the tag because
      // it is set later, and it always marks the section expandable.
      if (queryDefine != null) {
        dataCell.setTag(queryDefine);
        expandable = true;
      }
      if (oCell != null) {
        // pos records the zero-based sheet column and row, or -1,-1 when the cell does not exist.
        dataCell.setProperty("pos", String.format("%d,%d", oCell.getColumnIndex(), oCell.getRowIndex()));
      } else {
        dataCell.setProperty("pos", String.format("%d,%d", -1, -1));
      }
      if (isTitle) {
        dataCell.setProperty("isTitle", "true");
      }
      return dataCell;
    } catch (Throwable ex) {
      throw new BicenterException("解析单元格定义时 出错！", ex);
    }
  }

  /**
   * The SQL name is required. Each param needs "ref", "attr" and "dataType". A ref that is a cell
   * coordinate gives a row offset from this cell and a column offset from the origin column. Any
   * other ref uses offsets 0 and 0. A ref pointing at a missing row drops that param entirely.
   */
  private QueryDefine readQueryDefine(JSONObject objSql, Cell oCell, Sheet sheet) throws JSONException {
    String sqlName = readJSONField(objSql, "name", null);
    if (sqlName == null) {
      throw new BicenterException("表样定义出错：必须定义SQL name！");
    }
    QueryDefine queryDefine = new QueryDefine();
    queryDefine.setSqlName(sqlName);
    JSONArray params = readJSONField(objSql, "params", null);
    if (params != null) {
      for (int n = 0; n < params.length(); n++) {
        JSONObject objParam = (JSONObject) params.get(n);
        String ref = objParam.getString("ref");
        int rowOffset = 0;
        int colOffset = 0;
        if (CellCoordinate.isCellCoordinate(ref)) {
          Coordinate<Integer> refCoordinate = CellCoordinate.getCoordinate(ref);
          int refRowIndex = refCoordinate.getY();
          int refColIndex = refCoordinate.getX();
          Row refRow = sheet.getRow(refRowIndex);
          if (refRow == null) {
            continue;
          }
          Cell refCell = refRow.getCell(refColIndex);
          rowOffset = refCell.getRowIndex() - oCell.getRowIndex();
          colOffset = refCell.getColumnIndex() - origin.getCol();
        }
        queryDefine.addDepend(Depend.DependArea.rowHeader, rowOffset, colOffset, objParam.getString("attr"),
            objParam.getString("dataType"));
      }
    }
    return queryDefine;
  }

  /**
   * The name must be non-blank after trimming. Each groupBys entry is registered under that name,
   * and afterExpand defaults to false.
   */
  private void registerSqlDefine(JSONObject objSql, SqlDefineManager sqlDefManager, Sheet sheet) throws JSONException {
    String sqlName = ((String) readJSONField(objSql, "name", "")).trim();
    if (sqlName.length() <= 0) {
      throw new BicenterException("定义 SQL 对象须指定 name 字段！");
    }
    JSONArray groupBys = readJSONField(objSql, "groupBys", null);
    if (groupBys != null) {
      for (int n = 0; n < groupBys.length(); n++) {
        sqlDefManager.addGroupDefine(sqlName, readGroupDefine(groupBys.getJSONObject(n), sqlName));
      }
    }
    sqlDefManager.setAfterExpand(sqlName, readJSONField(objSql, "afterExpand", false).booleanValue());
  }

  /**
   * An "editable" value of "true", in any letter case, adds the cell with its validatePattern,
   * defaulting to "number". Any other value removes it, so "editable": false on a cell can cancel
   * an editableAreas entry.
   */
  private void readEditable(JSONObject objComments, Cell oCell) throws JSONException {
    if (oCell != null && objComments != null && objComments.has("editable")) {
      String strCoord = CellCoordinate.getAlphabet(new Coordinate<Integer>(oCell.getColumnIndex(), oCell.getRowIndex() + 1, 0));
      if ("true".equalsIgnoreCase(objComments.optString("editable"))) {
        addEditableCell(strCoord, readJSONField(objComments, "validatePattern", "number"));
      } else {
        removeEditableCell(strCoord);
      }
    }
  }

  /**
   * Returns the formula text only for formula cells and null for everything else. A read failure
   * is wrapped with the cell address.
   */
  private String getCellFormula(Cell oCell) {
    if (oCell != null && oCell.getCellType() == Cell.CELL_TYPE_FORMULA) {
      try {
        return oCell.getCellFormula();
      } catch (Exception ex) {
        throw new BicenterException(String.format("读%s单元格公式出错！",
            CellCoordinate.getAlphabet(new Coordinate<Integer>(oCell.getColumnIndex(), oCell.getRowIndex() + 1, 0))), ex);
      }
    }
    return null;
  }

  /**
   * Returns the data format followed by a semicolon, for example "0.00;", unless the format is
   * blank or General. A failure while reading the format is ignored and yields "". The style
   * details go to the debug log.
   */
  private String getCellFormat(Workbook wb, Cell oCell) {
    if (wb != null && oCell != null && oCell.getCellStyle() != null) {
      DataFormat dataFormat = wb.createDataFormat();
      StringBuilder sb = new StringBuilder();
      String format = null;
      try {
        format = dataFormat.getFormat(oCell.getCellStyle().getDataFormat());
      } catch (Exception ex) {
      }
      if (!com.dc.bicenter.frontend.report.freereport.StringUtil.isNullOrBlank(format) && !"General".equalsIgnoreCase(format)) {
        sb.append(format + ";");
      }
      LoggerAgent.debug(getClass(),
          new StringBuilder().append(oCell.getRowIndex()).append(" ").append(oCell.getColumnIndex()).append(" : ")
              .append(format).append(" ").append(oCell.getCellStyle().getFillForegroundColorColor())
              .append(wb.getFontAt(oCell.getCellStyle().getFontIndex()).getFontName()).append(" ")
              .append(wb.getFontAt(oCell.getCellStyle().getFontIndex()).getBoldweight()).append(" ")
              .append(wb.getFontAt(oCell.getCellStyle().getFontIndex()).getFontHeightInPoints()).append("-")
              .append(" ").append(oCell.getCellStyle().getAlignment()).toString());
      return sb.toString();
    }
    return "";
  }

  /**
   * Returns a fill colour with a trailing semicolon, such as "#FF0000;", or "transparent" without
   * one when there is no cell, style or fill. readDefine joins these values for
   * otherBackgroundColors.
   */
  private String getBackgroundCss(Cell oCell) {
    if (oCell == null) {
      return "transparent";
    }
    CellStyle cellStyle = oCell.getCellStyle();
    if (cellStyle == null) {
      return "transparent";
    }
    if (cellStyle instanceof HSSFCellStyle) {
      if (cellStyle.getFillForegroundColor() != IndexedColors.AUTOMATIC.getIndex()) {
        HSSFColor fillColor = (HSSFColor) cellStyle.getFillForegroundColorColor();
        return String.format("#%s;",
            toHexColor(fillColor.getTriplet()[0], fillColor.getTriplet()[1], fillColor.getTriplet()[2]));
      }
    } else if (cellStyle instanceof XSSFCellStyle) {
      XSSFColor fillColor = (XSSFColor) cellStyle.getFillForegroundColorColor();
      if (fillColor != null) {
        return String.format("#%s;", fillColor.getARGBHex().substring(2));
      }
    }
    return "transparent";
  }

}
