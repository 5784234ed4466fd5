/*
 * Reads the same report-set workbook as its parent, but through Apache POI. Workbook-wide sheets
 * (parameters, SQL, layout, SQL expressions) are handed to a ReportPoiDefine helper, and this
 * object is passed along where the helper fills in its fields. The report-info and validation-rule
 * sheets are read here with the same header-then-data scan as the parent. Row and cell access is
 * adapted to POI, where rows and cells may be absent. The order of steps, the timing logs and the
 * non-null sqlExprMan match the parent.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ReportSetPoiDefine extends ReportSetDefine {
	private static final long serialVersionUID = 1L;

	/**
	 * Stateless use only as shown: its methods read from the workbook passed in and write into the
	 * definition passed as an argument.
	 */
	private ReportPoiDefine poiDefine = new ReportPoiDefine();

	/**
	 * 读取套表定义
	 */
	@Override
	protected void readDefine(String dir, String filename, Object book) {
		/*
		 * 读取定义:参数、sql、表格布局、校验规则、sql表达式
		 */
		Workbook rsd = (Workbook) book;

	//导入校验规则定义
		validateRules = new ValidateRuleSet();

		relativePath = super.getRelativePath(dir, filename);

		Date t0 = new Date(), t1 = t0, t2;
		/*
		 * 1、参数定义
		 */
		poiDefine.readParamsDefineSheet(rsd,this);

		t2 = new Date();
		LoggerAgent.debug(ReportSetPoiDefine.class, "read report set define:" + TimeUtil.intervalMs(t0, t2));
		t1 = t2;
		/*
		 * 2、SQL定义
		 */
		SqlDefineManager sqlDefines = poiDefine.readSqlDefineSheet(rsd);
		this.sqlMan = sqlDefines;
		/*
		 * 3、套表目录
		 */
		Sheet r1 = rsd.getSheet("套表目录");
		// Takes the whole workbook as well as the sheet, unlike the parent's layout reader, which
		// took the sheet only.
		poiDefine.readReportLayoutSheet( rsd, r1, sqlDefines, this);
		/*
		 * 4.1、报表集定义
		 */
		readReportInfoSheet( r1);
		/*
		 * 4.2、校验规则
		 */
		Sheet r2 = rsd.getSheet("校验规则");
		// The parent's rule reader is private and takes a JExcelAPI sheet, so this POI version is
		// a separate method rather than an override.
		readValidateRuleSheet2(r2);

		/*
		 * 5、sql表达式
		 */
		SqlExpressionManager sqlExprMan = poiDefine.readSqlExpressionDefineSheet( rsd);
		//不能让sqlExprMan为null
		this.sqlExprMan = sqlExprMan==null ? new SqlExpressionManager() : sqlExprMan;


		t2 = new Date();
		LoggerAgent.debug(ReportSetPoiDefine.class, "read report set define:" + TimeUtil.intervalMs(t1, t2));

		// Same end-of-read hook as the parent, run after validateRules, sqlMan and sqlExprMan are
		// all set.
		onReadFinished();
		
	}

	/**
	 * 读取套表信息
	 */
	private void readReportInfoSheet(org.apache.poi.ss.usermodel.Sheet r1) {
		//字段标题
		final String F_REPORT_NAME = "报表名称";
		final String F_DIM = "参数";
		final String F_REPORT_ALIAS = "报表别名";

		Map<String, Integer> colIdxMap = new HashMap<String, Integer>();
		// getLastRowNum is the zero-based index of the last row, hence <=. A sheet with rows 0–9
		// gives 9, and the loop visits 10 rows.
		for (int r = 0; r <= r1.getLastRowNum(); r++) {
			Row row = r1.getRow(r);
			// POI returns null for rows that were never written, so empty rows are skipped before
			// header detection or data reading.
			if (row==null)
				continue;
			
			//识别字段
			if (colIdxMap.size() > 0) {
				Integer idx = getColIdx(colIdxMap, F_REPORT_NAME);
				if (idx != null) {
					//获取报表名称
					Cell cell = row.getCell(idx);
					if (StringUtil.isNullOrBlank(ReportPoiDefine.getCellValue( cell)))
						continue;
					//读取字段
					String reportName = ReportPoiDefine.getCellValue( cell);
					String reportAlias = ReportPoiDefine.getCellValue( row.getCell(getColIdx(colIdxMap, F_REPORT_ALIAS)));
					String dim = ReportPoiDefine.getCellValue( row.getCell(getColIdx(colIdxMap, F_DIM)));

					validateRules.addReportInfo(reportName,reportAlias,dim);
	
				}
			} else {
				// getLastCellNum is one past the last cell index, so < covers every cell. It is -1
				// for a row without cells, and the loop then does not run.
				for (int c = 0; c < row.getLastCellNum(); c++) {
					String val = ReportPoiDefine.getCellValue( row.getCell(c));
					if (!StringUtil.isNullOrBlank(val)) {
						if (F_REPORT_NAME.equalsIgnoreCase(val)) {
							colIdxMap.put(F_REPORT_NAME, c);
						} else if (F_DIM.equalsIgnoreCase(val)) {
							colIdxMap.put(F_DIM, c);
						}  else if (F_REPORT_ALIAS.equalsIgnoreCase(val)) {
							colIdxMap.put(F_REPORT_ALIAS, c);
						}
					}
				}
			}
		}//end of for

	}

	/**
	 * 读取校验规则
	 */
	private void readValidateRuleSheet2(org.apache.poi.ss.usermodel.Sheet r2) {
		//字段标题
		final String F_LEFT = "左式";
		final String F_RIGHT = "右式";
		final String F_RELATION = "关系";
		final String F_NOTE = "说明";

		Map<String, Integer> colIdxMap = new HashMap<String, Integer>();
		for (int r = 0; r <= r2.getLastRowNum(); r++) {
			Row row =  r2.getRow(r);
			if (row==null)
				continue;
			//识别字段
			if (colIdxMap.containsKey(F_LEFT)) {
				Integer idx = getColIdx(colIdxMap, F_LEFT);
				if (idx != null) {
					//获取左式
					Cell cell = row.getCell(idx);
					if (StringUtil.isNullOrBlank(ReportPoiDefine.getCellValue( cell)))
						continue;

					//读取字段
					String left = ReportPoiDefine.getCellValue( cell);
					String relation = ReportPoiDefine.getCellValue(  row.getCell(getColIdx(colIdxMap, F_RELATION)));
					String right = ReportPoiDefine.getCellValue(  row.getCell(getColIdx(colIdxMap, F_RIGHT)));
					String note = ReportPoiDefine.getCellValue( row.getCell(getColIdx(colIdxMap, F_NOTE)));

					validateRules.expressions.add(new BooleanExpression(left, relation,right,note));
	
				}
			} else {
				for (int c = 0; c < row.getLastCellNum(); c++) {
					String val = ReportPoiDefine.getCellValue( row.getCell(c));
					if (!StringUtil.isNullOrBlank(val)) {
						if (F_LEFT.equalsIgnoreCase(val)) {
							colIdxMap.put(F_LEFT, c);
						} else if (F_RELATION.equalsIgnoreCase(val)) {
							colIdxMap.put(F_RELATION, c);
						}  else if (F_RIGHT.equalsIgnoreCase(val)) {
							colIdxMap.put(F_RIGHT, c);
						}  else if (F_NOTE.equalsIgnoreCase(val)) {
							colIdxMap.put(F_NOTE, c);
						}
					}
				}
			}
		}//end of for

	}

	/**
	 * 套表定义读取完毕后调用
	 */
	@Override
	void onReadFinished() {
		
	}
}
