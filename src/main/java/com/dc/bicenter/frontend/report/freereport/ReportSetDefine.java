/*
 * Loads a report-set definition from a JExcelAPI workbook and builds a rule set from it.
 * readDefine runs in a fixed order: parameters, SQL definitions, layout, report info, validation
 * rules, then SQL expressions, and finally calls onReadFinished. Both the layout step and the
 * report-info step read the "套表目录" sheet. Each row-reading helper first scans rows for known
 * header titles to map them to column indexes, then reads the data rows below. The rows it reads
 * are stored in validateRules.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * 套表定义
 * 
 */
public class ReportSetDefine extends ReportDefine {
	private static final long serialVersionUID = 1L;

	/**
	 * 返回校验规则集
	 */
	public ValidateRuleSet getRules(){
		return validateRules;
	}

	/**
	 * Replaced by a new instance at the start of every readDefine, so rules from an earlier read
	 * never carry over.
	 */
	ValidateRuleSet validateRules;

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

		// Computed before any sheet is read, so relativePath is already set while the sheets are
		// parsed.
		relativePath = super.getRelativePath(dir, filename);

		Date t0 = new Date(), t1 = t0, t2;
		/*
		 * 1、参数定义
		 */
		readParamsDefineSheet(rsd);

		t2 = new Date();
		LoggerAgent.debug(ReportSetDefine.class, "read report set define:" + TimeUtil.intervalMs(t0, t2));
		// Resetting t1 here makes the second debug line time steps 2–5 only. The first line covers
		// just the parameter sheet.
		t1 = t2;
		/*
		 * 2、SQL定义
		 */
		SqlDefineManager sqlDefines = readSqlDefineSheet(rsd);
		// The same manager is handed to the layout reader below, so SQL must be read before the
		// layout.
		this.sqlMan = sqlDefines;
		/*
		 * 3、套表目录
		 */
		Sheet r1 = rsd.getSheet("套表目录");
		readReportLayoutSheet( r1, sqlDefines);
		/*
		 * 4.1、报表集定义
		 */
		readReportInfoSheet( r1);
		/*
		 * 4.2、校验规则
		 */
		Sheet r2 = rsd.getSheet("校验规则");
		readValidateRuleSheet(r2);

		/*
		 * 5、sql表达式
		 */
		SqlExpressionManager sqlExprMan = readSqlExpressionDefineSheet( rsd);
		//不能让sqlExprMan为null
		this.sqlExprMan = sqlExprMan==null ? new SqlExpressionManager() : sqlExprMan;


		t2 = new Date();
		LoggerAgent.debug(ReportSetDefine.class, "read report set define:" + TimeUtil.intervalMs(t1, t2));

		// Called only after every field above is set. It is empty here, so subclasses that
		// override it can rely on a complete definition.
		onReadFinished();
		
	}

	/**
	 * 读取套表信息
	 */
	private void readReportInfoSheet(Sheet r1) {
		//字段标题
		final String F_REPORT_NAME = "报表名称";
		final String F_DIM = "参数";
		final String F_REPORT_ALIAS = "报表别名";

		// Stays empty until a row holds at least one of the three titles. Every later row is then
		// treated as data. For example, a header of "报表名称|报表别名|参数" in columns 0–2, followed by
		// "A|a|x", calls addReportInfo("A","a","x").
		Map<String, Integer> colIdxMap = new HashMap<String, Integer>();
		for (int r = 0; r < r1.getRows(); r++) {
			//识别字段
			if (colIdxMap.size() > 0) {
				Integer idx = getColIdx(colIdxMap, F_REPORT_NAME);
				// If a header row matched only "参数" or "报表别名", this index is null and every data
				// row is skipped.
				if (idx != null) {
					//获取报表名称
					Cell cell = r1.getCell(idx, r);
					// Rows with a blank report name are skipped, so gaps and trailing empty rows
					// in the sheet are allowed.
					if (StringUtil.isNullOrBlank(cell.getContents()))
						continue;
					//读取字段
					String reportName = cell.getContents().trim();
					String reportAlias = r1.getCell(getColIdx(colIdxMap, F_REPORT_ALIAS), r).getContents().trim();
					String dim = r1.getCell(getColIdx(colIdxMap, F_DIM), r).getContents().trim();

					validateRules.addReportInfo(reportName,reportAlias,dim);
	
				}
			} else {
				for (int c = 0; c < r1.getColumns(); c++) {
					String val = r1.getCell(c, r).getContents();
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
	private void readValidateRuleSheet(Sheet r2) {
		//字段标题
		final String F_LEFT = "左式";
		final String F_RIGHT = "右式";
		final String F_RELATION = "关系";
		final String F_NOTE = "说明";

		Map<String, Integer> colIdxMap = new HashMap<String, Integer>();
		for (int r = 0; r < r2.getRows(); r++) {
			//识别字段
			if (colIdxMap.containsKey(F_LEFT)) {
				Integer idx = getColIdx(colIdxMap, F_LEFT);
				if (idx != null) {
					//获取左式
					Cell cell = r2.getCell(idx, r);
					// A blank left expression ends nothing; that row alone is skipped.
					if (StringUtil.isNullOrBlank(cell.getContents()))
						continue;
					//读取字段
					String left = cell.getContents().trim();
					String relation = r2.getCell(getColIdx(colIdxMap, F_RELATION), r).getContents().trim();
					String right = r2.getCell(getColIdx(colIdxMap, F_RIGHT), r).getContents().trim();
					String note = r2.getCell(getColIdx(colIdxMap, F_NOTE), r).getContents().trim();

					// Rules are kept in sheet order, one BooleanExpression per non-blank row.
					validateRules.expressions.add(new BooleanExpression(left, relation,right,note));
	
				}
			} else {
				for (int c = 0; c < r2.getColumns(); c++) {
					String val = r2.getCell(c, r).getContents();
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
