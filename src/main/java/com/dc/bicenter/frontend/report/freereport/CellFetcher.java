package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;

/**
 * Fetches result cells and attaches calculation context to formula cells.
 */
public class CellFetcher {
	/**
	 * 从报表结果集合中取出行列对应的单元格，此处要对公式定义的单元格进行计算
	 * 
	 * @param resultSet 报表结果集合
	 * @param col 单元格，列序号
	 * @param row 单元格，行序号
	 * @param context ctx
	 * @return
	 */
    public static DataCell getCell(ReportResultSet resultSet, int col, int row, IContext context) {
        DataCell cell = resultSet.getCells().getCell(col,row);
        // Only formula cells get the context, together with their own column and row, so that they
        // can be evaluated. Other cells are returned as they are.
        if( cell instanceof FormulaDataCell ){
            FormulaDataCell.attachCalculateContext(cell,col,row,context);
        }
        return cell;
    }
    /**
     * 从报表结果集合中用Excel取名，取出行列对应的单元格，此处要对公式定义的单元格进行计算
     * 
     * @param define 报表结构定义
     * @param sectionIdx  章节
     * @param resultSet  报表结果集合
     * @param excelColumn Excel取名的列
     * @param row  单元格，行序号
     * @param context 运行时缓存
     * @return
     */
    public static DataCell getCellByExcelCol(ReportDefine define, int sectionIdx, ReportResultSet resultSet, String excelColumn, int row, IContext context) {
        DataCell retCell = null;
        ReportSectionDefine reportSectionDefine = define.getSections().get(sectionIdx);
        int col = reportSectionDefine.convertCellColumnIdx(excelColumn);
        // A negative index means the Excel column name is not known in this section, so the method
        // returns null.
        if( col>=0 ){
            retCell = getCell(resultSet,col,row,context);
        }
        return retCell;
    }

}
