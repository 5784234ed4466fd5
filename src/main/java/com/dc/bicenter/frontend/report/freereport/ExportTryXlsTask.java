/*
 * Exports the first section of a free report into an .xls file with JExcelAPI, using the template
 * workbook's definition sheet as the layout. The template is copied, every other sheet is dropped,
 * and the definition sheet is renamed "target". A second copy named "define" is kept for overflow
 * sheets. Pages of result data come from the result-set manager and are written row by row below
 * the template's data start row, each cell taking the template format stored under its "col,row"
 * position. When a page has no more data, the limit is passed, or an error occurs, a note is
 * written under the last row, the spare "define" sheet is removed, and the workbook is saved.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.report.result.UnitConverter;
import com.dc.bicenter.frontend.web.RegularReportServlet;
import com.dc.bicenter.util.NumberUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jxl.Cell;
import jxl.Range;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.write.Blank;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * 用于更快速的导出Excel<br/>
 * 仅适用于自由报表；多分区尚未在本类中实现。
 */
public class ExportTryXlsTask extends ExportTask{
    /**
     * Checked against the global row index after each row, so the break happens only once that
     * index exceeds this value.
     */
    final int maxExportRows = 110000;  // 最大导出数值限制
    /**
     * The row position inside a sheet is the data start row plus the global row index modulo this
     * value, so each sheet holds at most this many data rows.
     */
    final int rowsPerSheet  = 60000;   // 单页最大行数，Excel要求不能超过65536行，多余的数据写到下一个sheet中
    /**
     * xls导出设置 <br/>
     */
    public ExportTryXlsTask(IContext context, String outputFilePath){
        super(context, outputFilePath);
    }

    /**
     * 以表样定义sheet为模版，分页读取报表数据并写入目标Excel文档；
     * 超过单页行数时复制定义sheet继续填充，超过最大导出行数时截断。
     */
    @Override
    public String doTask(){
        // Both the template name and the parsed definition are read from local context scope, so
        // they must be set there before the task runs.
        String tmpleFileName = (String)context.getAttribute("tmpleFileName", IContext.ContextScope.local);
        String fullpathname = FreeReportMdxResultSetFileLocator.getDefFileFullPathName(tmpleFileName);
        ReportDefine tmplDefine = (ReportDefine)context.getAttribute("tmpleFile", IContext.ContextScope.local);
        String defFileId = tmplDefine.getDefFileId();
        String outputFilePath = this.outputFilePath;

        Workbook tmplWb = null;
        WritableWorkbook dstWb = null;
        boolean isFinished = false;  // 标记内容是否已填充完成
        try{
            // The manager is told how many sections the definition has, but this task only ever
            // requests section 0.
            FreeReportResultSetManager manager = new FreeReportResultSetManager(defFileId, (Map<String, String>)context.getAttribute("locatorParams"), tmplDefine.getSections().size()); 

            // 建立工作簿，提前加载数据，完成数据计算；循环获取读取每个单元格并写入到新的工作簿中
            WorkbookSettings ws = new WorkbookSettings();
            ws.setGCDisabled(true); // 解决内存泄露
            tmplWb  = Workbook.getWorkbook(new File(fullpathname), ws);
            // The new workbook copies every sheet of the template, so the template can be closed
            // at once; it is set to null so the finally block does not close it again.
            dstWb = Workbook.createWorkbook(new File(outputFilePath), tmplWb, ws);
            tmplWb.close();  // 关闭表样模版的工作簿
            tmplWb = null;

            // 删除无效的sheet
            WritableSheet tagSheet = null;
            // Runs from the last index down so removing a sheet never shifts the index of a sheet
            // still to be visited; any sheet that matches a definition name is renamed, and
            // tagSheet ends as the one with the lowest index.
            for(int i=dstWb.getNumberOfSheets()-1; i>=0 ;--i){
                WritableSheet sheet = dstWb.getSheet(i);
                String sheetName = sheet.getName();
                if(!isDefineSheetName(sheetName)){//定位目标sheet
                    dstWb.removeSheet(i);
                }else{
                    sheet.setName("target");
                    tagSheet=sheet;
                }
            }
            // Formats are collected before any template rows are removed; the "col,row" keys use
            // the same form as the data cells' "pos" property, so each written cell can find its
            // template style.
            HashMap<String,CellFormat> cellFormatMap = collectCellFormats(tagSheet);
            // Copies the sheet at index 0 (the target) to index 1 as "define", keeping the
            // untouched template rows, comments and expressions for later overflow sheets.
            dstWb.copySheet(0, "define", 1);
            ReportResultSet rs;
            int rownum=0;//记录目标sheet的现在填充的行数

            if(null!=tagSheet) {
                boolean isout=false;
                int nSection=0;//指定分区
                int nPage=0;//指定页
                // Only page 0 of section 0 is fetched here; later pages are fetched at the end of
                // each while pass.
                TimestampedValue tv = manager.getReport(nSection,nPage,tmplDefine,context);
                rs=(ReportResultSet)tv.getValue();	

                int colHeadEndPos = -1;
                if(rs.getColHeader()!=null){ 
                    //写列头
                    colHeadEndPos = fillColumnHeaders(rs, tagSheet);
                }

                //获取单元格相对位置
                String posOffset = rs.getCells().getCell(0, 0).getProperty("pos");
                // The first data cell's position gives the data origin, e.g. "2,3" gives data
                // column 2 and data row 3.
                int[] pos = parsePosition(posOffset);
                int dataRowStartPos = pos[1];//相对数据开始行
                int dataColStartPos = pos[0];//相对数据开始列
                // Without headers, expressions are still evaluated in every row above the first
                // data row.
                if(colHeadEndPos<0){
                    colHeadEndPos = dataRowStartPos;//列头结束行
                }
                int rowHeadEndPos = dataRowStartPos;//行头结束列

                // Sheet size is measured once, before rows are removed, and reused when clearing
                // each overflow sheet.
                int dataCol = tagSheet.getColumns();
                int dataRow = tagSheet.getRows();
                //清空 定义表 数据,保留格式和公式
                clearComments(tagSheet);
                // Removes template rows from the bottom up to the data start row, e.g. 10 rows
                // with start 3 removes rows 9 to 3, and unmerges ranges whose top-left lies on a
                // removed row.
                for(int r=dataRow-1; r>=dataRowStartPos; --r){
                    tagSheet.removeRow(r);
                    Range[] ranges = tagSheet.getMergedCells();
                    for(Range range:ranges){
                        if(range.getTopLeft().getRow() == r){
                            tagSheet.unmergeCells(range);
                        }
                    }
                }
                //填充定义表公式
                evaluateCellExpressions(tagSheet, 0, colHeadEndPos, context);

                // Counts the rows of fully written pages; added to rownum it gives the global row
                // index used for paging and the limit.
                int writtenRows=0;//已写入的数据行数
                while(null!=rs){
                    int rnum = 0;
                    for(rownum=0;rownum<rs.getDataRowCount();rownum++){//遍历每行
                        //首次迭代不会生成新的sheet
                        if(writtenRows+rownum>1 && (writtenRows+rownum)%rowsPerSheet == 0){
                            // 拷贝一份"定义"sheet页作为新的目标sheet继续填充
                            tagSheet = dstWb.getSheet("define");
                            // The name takes the current sheet count, e.g. "target2" when two
                            // sheets exist.
                            tagSheet.setName("target"+dstWb.getNumberOfSheets());
                            fillColumnHeaders(rs, tagSheet);

                            // 与首sheet一致配置，填入sheet页内容
                            clearComments(tagSheet);
                            // Same clearing as the first sheet, but merged ranges are undone
                            // before each row is removed.
                            for(int r=dataRow-1; r>=dataRowStartPos; --r){
                                Range[] ranges = tagSheet.getMergedCells();
                                for(Range range:ranges){
                                    if(range.getTopLeft().getRow() == r){
                                        tagSheet.unmergeCells(range);
                                    }
                                }// 在清除行前取消合并单元格
                                tagSheet.removeRow(r);
                            }
                            evaluateCellExpressions(tagSheet, 0, colHeadEndPos, context);
                        }

                        // Example: data start row 3 and global index 60005 give sheet row 3 + 5 =
                        // 8.
                        rnum = dataRowStartPos+(writtenRows+rownum)%rowsPerSheet;

                        for(int i = 0; i < rs.getDataColCount(); i++) {
                            // Cells are addressed column first, then row within the current page.
                            DataCell cell   = rs.getCells().getCell(i, rownum);
                            String   key    = cell.getProperty("pos");
                            CellFormat style = null;
                            // A cell with no "pos" or with no stored format for that position
                            // keeps the default format.
                            if (!StringUtil.isNullOrBlank(key)){
                                style = cellFormatMap.get(key);
                            }

                            int rowSpan = getRowSpan(cell);
                            int colSpan = getColSpan(cell);
                            // 设置偏移
                            int cnum = dataColStartPos + i;
                            // The converter must be set before getFormatedValue is read, because
                            // every type decision below uses the formatted text.
                            cell.setNumberConverter(UnitConverter.getConverter(context));

                            // 数据类型导出，根据数据文本类型进行合适类型的解析
                            WritableCell newCell = null;
                            // Empty formatted text becomes a Blank so the cell can still carry the
                            // template format.
                            if(cell.getFormatedValue().length()<=0){
                                newCell = new Blank(cnum, rnum);
                            }// 空文本处理，写为空白单元格
                            else if(cell.isText(cell.getValue())){
                                newCell = new Label(cnum, rnum, cell.getFormatedValue());
                            }
                            else if(NumberUtil.isNumber(cell.getFormatedValue())){
                                // Numbers whose "moneyFormat" is chineseNumber are written as text
                                // produced by MoneyUtil instead of as numbers.
                                if(isChineseMoneyCell(cell)){
                                    newCell = new Label(cnum, rnum, MoneyUtil.toChinese(NumberUtil.parseNumber(cell.getFormatedValue())));
                                }else{
                                    // Other numeric text is written as a real number cell.
                                    newCell = new jxl.write.Number(cnum, rnum, NumberUtil.parseNumber(cell.getFormatedValue()));
                                }
                            }else{
                                // Anything else that is neither marked text nor numeric is written
                                // as a label.
                                newCell = new Label(cnum, rnum, cell.getFormatedValue());
                            }

                            if(style!=null) {
                                newCell.setCellFormat(style);
                            }

                            //填入目标表
                            tagSheet.addCell(newCell);

                            // Merges the span starting at this cell, e.g. colspan 2 and rowspan 3
                            // at (4,8) merge columns 4 to 5 and rows 8 to 10.
                            if(colSpan>1 || rowSpan>1){
                                //合并单元格
                                tagSheet.mergeCells(cnum, rnum, cnum+colSpan-1, rnum+rowSpan-1);
                                // Skips the columns covered by the merge, e.g. colSpan 3 at i = 2
                                // moves i to 4 and the loop goes on at 5.
                                i+=colSpan-1;
                            }
                        }// end of row forEach Loop

                        //有条数限制
                        if(writtenRows+rownum>maxExportRows) {
                            // The note goes in column 0 one row below the last written row; isout
                            // then stops both loops.
                            tagSheet.addCell(new Label(0,rnum+1,"超出最大导出数据条数限制，与此处截断！"));
                            isout=true;
                            break;
                        }
                    }
                    // isout is only set by the limit check, so this ends fetching further pages.
                    if(isout) {//跳出最外层循环
                        break;
                    }
                    // The global count advances by a whole page only after all its rows are
                    // written.
                    writtenRows+=rs.getDataRowCount();
                    try{
                        // Page numbers go up one by one within section 0.
                        nPage++;
                        //分区分页为空时不再取值
                        tv = manager.getReport(nSection,nPage,tmplDefine,context);
                        if(null!=tv){
                            rs=(ReportResultSet)tv.getValue();
                        }
                    }catch (NomoreDataPageException e) {
                        // NomoreDataPageException marks the normal end: a completion note is
                        // written and rs becomes null to stop the loop.
                        tagSheet.addCell(new Label(0,rnum+1,"全部数据已导出！"));
                        rs=null;
                    }catch (Exception e) {
                        // Any other fetch error also ends the export, and the message is written
                        // under the last row.
                        tagSheet.addCell(new Label(0,rnum+1,"由于如下原因导出数据条被截断："+e.getMessage()));
                        rs=null;
                    }
                }//end of while(null!=rs)
            }

            // 删除隐藏的"定义"sheet
            for(int i=dstWb.getNumberOfSheets()-1; i>=0; --i){
                // Sheet names are read again on each pass, and the loop stops after the first
                // "define" it finds from the end.
                String name = dstWb.getSheetNames()[i];
                if("define".equalsIgnoreCase(name)){
                    dstWb.removeSheet(i);
                    break;
                }
            }
            // Written and closed inside the try; isFinished then keeps the finally block from
            // closing again.
            dstWb.write();
            dstWb.close();
            isFinished = true;
        } catch (Exception e) {
            // Logs under the servlet class and rethrows unchecked, so callers get no file path on
            // failure.
            LoggerAgent.error(RegularReportServlet.class, "导出Excel出错！", e);
            throw new RuntimeException("导出Excel出错！", e);
        } finally{
            // Only non-null when an exception came between opening and the early close of the
            // template.
            if(tmplWb != null){
                tmplWb.close();
                tmplWb = null;
            }
            if(dstWb != null){
                try{
                    // Closes an unfinished workbook after a failure; errors from that close are
                    // only printed.
                    if(!isFinished){
                        dstWb.close();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                dstWb = null;
            }
        }
        // Returns the same path the workbook was created at.
        return this.outputFilePath; // 导出操作完成
    }

    /**
     * True only when the cell's "moneyFormat" is "chineseNumber", ignoring case; blank or missing
     * gives false.
     */
    private boolean isChineseMoneyCell(DataCell cell) {
        String moneyFormat = cell.getProperty("moneyFormat");
        if(StringUtil.isNullOrBlank(moneyFormat)){
        	return false;
        }
        return "chineseNumber".equalsIgnoreCase(moneyFormat);
    }

    /**
     * Scans rows 0 to endRow - 1 in all columns, removing comments and replacing cell contents
     * that contain "$" with the text ExpressionString evaluates in the context; startRow is not
     * read. A non-label cell is swapped for a label at the same place that keeps its format.
     */
    private void evaluateCellExpressions(WritableSheet sheet, int startRow, int endRow, IContext context) throws RowsExceededException, WriteException{
        int colCnt = sheet.getColumns();
        for(int j=0; j<endRow; ++j){
            for(int i=0; i<colCnt; ++i){
                WritableCell cell = sheet.getWritableCell(i, j);
                // 去除批注
                // 无注释移除时，再次移除报空指针
                WritableCellFeatures features = cell.getWritableCellFeatures();
                if(features != null && features.getComment() != null){
                    features.removeComment();
                }
                
                if(cell.getContents().indexOf("$") >= 0){ // 表仲表达式
                    String content = ExpressionString.parse(cell.getContents()).getText(context, true);
                    if(cell instanceof Label){
                        ((Label)cell).setString(content);
                    }else{
                        // A fresh Label is added in place of the original cell, carrying over its
                        // format when it has one.
                        Label c = new Label(i, j, content);
                        if(cell.getCellFormat()!=null) {
                            c.setCellFormat(cell.getCellFormat());
                        }
                        sheet.addCell(c);
                    }
                } else if(StringUtil.greps(cell.getContents(), "[$][{](([^}\"\\\\]|([\\\\][}]))*([\"]([^\"]|[\\\\][\"])*[\"])*)*[}]").length > 0){
                    ReportHtmlRender rh = new ReportHtmlRender();
                    String content = rh.queryCellContent(cell.getContents(), context);
                    if(cell instanceof Label){
                        ((Label)cell).setString(content);
                    }else{
                        Label c = new Label(i, j, content);
                        if(cell.getCellFormat()!=null) {
                            c.setCellFormat(cell.getCellFormat());
                        }
                        sheet.addCell(c);
                    }
                }
            }
        }
    }

    /**
     * For each column-header cell that has a "pos", the template cell at that position is
     * overwritten with the header's formatted value when its text matches the expression pattern.
     * Returns the row of the last positioned header cell processed, or -1 when there is none.
     */
    private int fillColumnHeaders(ReportResultSet rs, WritableSheet sheet) throws RowsExceededException, WriteException{
        int colHeadEndPos=-1;
        if(rs.getColHeader()!=null){
            for(int i = 0; i < rs.getColHeader().getRowNum(); i++) {
                for(DataCell cell : rs.getColHeader().getCellRow(i)){
                    String propKey = cell.getProperty("pos");
                    if(propKey!=null){ // 存在配置值的进行遍历，否则忽略以提高效率
                        int pos[] = parsePosition(propKey);
                        // Holds the row of the last processed cell, not the largest row seen.
                        colHeadEndPos=pos[1];
                        WritableCell templateCell  = sheet.getWritableCell(pos[0], pos[1]);
                        // 判断是否存在表仲表达式，存在则设置值
                        if(StringUtil.greps(templateCell.getContents(), "[^{]+[!！][(（]([,]?[^+-/*()（）,]+=[^+-/*()（）,]+)+[)）][^}]+").length > 0){
                            if(templateCell instanceof Label){
                                ((Label)templateCell).setString(cell.getFormatedValue());
                            }else{
                                Label newCell = new Label(pos[0], pos[1], cell.getFormatedValue());
                                if(templateCell.getCellFormat()!=null) {
                                    newCell.setCellFormat(templateCell.getCellFormat());
                                }
                                sheet.addCell(newCell);
                            }
                        }
                    }
                }
            }	
        }
        return colHeadEndPos;
    }


    /**
     * 解析单元格的相对位置
     * @param position 为相对偏移，格式形如："0,1"
     * @return 返回{列偏移, 行偏移}
     */
    private int[] parsePosition(String position){
        // Example: "3,5" gives {3, 5}; text without a comma or with non-numeric parts makes
        // Integer.parseInt or the array access throw.
        int colindex = 0;// 列偏移量
        int rowindex = 0;// 行偏移量
        String pos[] = position.split(",");
        // 相对位置偏移， 第一位为列偏移，第二位为行偏移
        colindex+= Integer.parseInt(pos[0]);
        rowindex+= Integer.parseInt(pos[1]);
        return new int[]{colindex, rowindex};
    }


    /**
     * 收集sheet中各单元格的CellFormat，以"列,行"为键；
     * 合并单元格左上角的单元格，其格式复制为WritableCellFormat保存
     */
    private HashMap<String, CellFormat> collectCellFormats(WritableSheet sheet) {
        // Every cell in the used area is visited, and cells without a format are left out of the
        // map.
        int cnum = sheet.getColumns();
        int rnum = sheet.getRows();
        HashMap<String, CellFormat> cellFormats = new HashMap<String, CellFormat>();

        for(int rowIndex = 0; rowIndex < rnum; rowIndex++){
            for(int colIndex = 0; colIndex < cnum; ++colIndex){
                Cell cell = sheet.getCell(colIndex, rowIndex);
                CellFormat format = cell.getCellFormat();

                // 收集格式
                if(format != null){
                    // Top-left cells of merged ranges get their format copied into a new
                    // WritableCellFormat; others keep the shared format object.
                    if(isMergedTopLeft(sheet, cell)){
                        cellFormats.put(String.format("%s,%s", colIndex, rowIndex), new WritableCellFormat(format));
                    }else{
                        cellFormats.put(String.format("%s,%s", colIndex, rowIndex), format);
                    }
                }
            }
        }
        return cellFormats;
    }

    /**
     * 判断是否为合并单元格左上角
     */
    private boolean isMergedTopLeft(WritableSheet sheet, Cell cell) {
        Range ranges[] = sheet.getMergedCells();
        for(Range range : ranges){
            // Compares by object identity, so it is true only when the range returns the very same
            // cell object that getCell gave.
            if(range.getTopLeft() == cell){
                return true;
            }
        }
        return false;
    }

    /**
     * 去除所有单元格的批注
     */
    private void clearComments(WritableSheet tagSheet){
        // Visits every cell in the sheet's used area; the null checks skip cells with no features
        // or no comment.
        int dataCol = tagSheet.getColumns();
        int dataRow = tagSheet.getRows();
        for(int j = 0; j < dataRow; j++){
            for(int i = 0; i < dataCol; ++i){
                WritableCellFeatures wtf = tagSheet.getWritableCell(i, j).getWritableCellFeatures();
                if(wtf != null && wtf.getComment() != null){
                    wtf.removeComment();
                }
            }
        }
    }

    /**
     * Defaults to 1 when "colspan" is blank; other text is parsed as an integer and throws if it
     * is not numeric.
     */
    private int getColSpan(DataCell cell) {
        String prop = cell.getProperty("colspan");
        if(StringUtil.isNullOrBlank(prop)) {
            return 1;
        }
        return Integer.parseInt(prop);
    } 

    /**
     * 获取指定单元格所占的跨行数，默认为1
     */
    private int getRowSpan(DataCell cell) {
        // Same rule as the column span, using the "rowspan" property.
        String prop =  cell.getProperty("rowspan"); 
        if(StringUtil.isNullOrBlank(prop)) {
            return 1;
        }
        return Integer.parseInt(prop); 
    }

    /**
     * @param name 表上的sheet名
     * @return 若为"define"或"表样定义"则返回true,否则返回false
     */
    private boolean isDefineSheetName(String name){
        // The comparison ignores case, so "DEFINE" also counts as a definition sheet.
        return name.equalsIgnoreCase("define") || name.equalsIgnoreCase("表样定义");
    }
}
