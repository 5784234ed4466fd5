/*
 * Loads a report definition from a POI Workbook whose sheets are found by fixed Chinese titles,
 * filling the state inherited from ReportDefine: baseInfo, printSetting, defaultFonts, params,
 * validators, paramsLines, refReports, sqlMan, sqlExprMan, sections, charts and the storage and
 * writeback definitions. readDefine runs every reader in a fixed order. Most readers scan a sheet
 * row by row: they first find a header row whose cell texts give column positions, then turn each
 * later non-blank row into a definition object. Every cell is read through getCellValue, so whole
 * numbers in General or text format arrive as strings such as "3" rather than "3.0". The
 * basic-requirement, query-condition and layout sheets are required and raise BicenterException
 * when absent, while the other sheets are skipped when missing.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Serializable report definition that adds no fields of its own beyond serialVersionUID;
 * readDefine fills the fields declared on ReportDefine.
 */
public class ReportPoiDefine  extends ReportDefine implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Casts w to a Workbook, so any other type throws ClassCastException, and then runs the sheet
	 * readers. The order matters: readOtherSettings and readPrintSettings write into the same
	 * baseInfo that readBaseInfo fills, and sqlMan must be assigned before readLayoutSheet because
	 * the layout reader takes its query definitions from that field. The Date values only feed the
	 * debug timing lines.
	 */
	@Override
	protected void readDefine(String dir, String filePath,Object w) {
		Workbook workbook = (Workbook)w;
		relativePath = getRelativePath(dir,filePath);
		Date t0 = new Date();
		Date t1 = new Date();
		LoggerAgent.debug(getClass(),"==============Open :"+TimeUtil.intervalMs(t0,t1));

		Date t2 = t1;
		readBaseInfo(workbook);
		readOtherSettings(workbook);
		Date t3 = new Date();
		LoggerAgent.debug(getClass(),"==============read base Requirement:"+TimeUtil.intervalMs(t2,t3));

		Date t4 = t3;
		readPrintSettings(workbook);		
		readParamsDefine(workbook);
		Date t5 = new Date();
		LoggerAgent.debug(getClass(),"==============read Param:"+TimeUtil.intervalMs(t4,t5));

		Date t6 = t5;
		readRefReports(workbook);
		// Both managers are parsed independently from the same sheet named by sqlDefine, and each
		// is null when that sheet is missing.
		SqlDefineManager sdm = readSqlDefineSheet(workbook);
		this.sqlMan = sdm;
		this.sqlExprMan = readSqlExpressionDefineSheet(workbook);
		readLayoutSheet(workbook,sdm);
		readCharts(workbook);
	
		readStorageSettings(workbook);
		readWritebackSettings(workbook);
		Date t7 = new Date();
		LoggerAgent.debug(getClass(),"==============read Layout:"+TimeUtil.intervalMs(t6,t7));

		Date t8 = t7;
	}
	
	/**
	 * Reads property pairs from the required basic-requirement sheet. Rows above the "报表属性" header
	 * are ignored, and the header row only fixes propColIdx. Each later row gives two key/value
	 * pairs, from propColIdx/propColIdx+1 and from propColIdx+2/propColIdx+3; for example, a row
	 * with 报表名称, 销售日报, 单位, 元 starting at the header column adds both entries. Pairs with a blank
	 * key are dropped.
	 */
	private void readBaseInfo(Workbook workbook) {
		String baseRequire="基本要求";	
		
		Sheet sheet = workbook.getSheet(baseRequire);
		if(sheet==null)throw new BicenterException("基本要求标签不存在");
		int propColIdx = -1;
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			// The "业务说明" marker is tested before any property is read, so it ends the property
			// block. The one cell below it, in the property column, becomes the "业务说明" entry, and
			// the method returns.
			int colIdx = findColumnIndex(prow,"业务说明");
			if(colIdx>=0){
				//只读1行
				Cell cell = sheet.getRow(row+1).getCell(propColIdx);
				baseInfo.put("业务说明", this.getCellValue(cell));				
				return;
			}
			if(propColIdx>-1){
				String k = getCellValue(prow.getCell(propColIdx));
				String v = getCellValue(prow.getCell(propColIdx+1));
				if(!StringUtil.isNullOrBlank(k))baseInfo.put(k,v);
				k = getCellValue(prow.getCell(propColIdx+2));
				v = getCellValue(prow.getCell(propColIdx+3));
				if(!StringUtil.isNullOrBlank(k))baseInfo.put(k,v);
				continue;
			}
			// Reached only while no header is known; a row without "报表属性" leaves propColIdx at -1,
			// so the search continues on the next row.
			propColIdx = findColumnIndex(prow,"报表属性");
			
		}
	}
	/**
	 * Builds RefReportDefine entries from the optional reference sheet. The first row containing
	 * any of the four header titles, matched ignoring case and in any order, fixes the column map.
	 * Each later row needs a non-blank report name, and the reference name becomes the key in
	 * refReports.
	 */
	private void readRefReports(Workbook workbook) {
		String refSheetName="引用报表定义";	
		String report = "报表名称";	
		String params = "报表参数";	
		String refName = "引用名称";
		String comment = "备注";
		
		Sheet sheet = workbook.getSheet(refSheetName);
		if(sheet==null)return;
		
		//colName->colIdx
		Map<String,Integer> colMap = new HashMap<>();
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			// Once any header has been recognised, every later row is treated as data; if the
			// report-name title was not among those headers, every data row is skipped.
			if(colMap.size()>0){
				Integer idx = colMap.get(report);
				if(idx==null)continue;
				Cell cell = prow.getCell(idx);
				if(cell==null||StringUtil.isNullOrBlank(cell.toString()))continue;
				
				RefReportDefine ref = new RefReportDefine();
				ref.setName(this.getCellValue(cell));
				// The parameter column is optional and gives an empty string when it is absent; a
				// missing comment column leaves the description unset.
				ref.setParams(colMap.containsKey(params) ? this.getCellValue(prow.getCell(this.getColIdx1(colMap, params))) : "");
				ref.setRefName(this.getCellValue(prow.getCell(this.getColIdx1(colMap, refName))));
				if (colMap.containsKey(comment))
					ref.setDescription(this.getCellValue(prow.getCell(this.getColIdx1(colMap, comment))));
				// Rows whose reference name is blank are parsed but not stored, because the
				// reference name is the lookup key.
				if(!StringUtil.isNullOrBlank(ref.getRefName()))refReports.put(ref.getRefName(), ref);
			}
			else{
				for (int col = 0; col < prow.getLastCellNum(); col++) {
					String v = getCellValue(prow.getCell(col));
					if(StringUtil.isNullOrBlank(v))continue;
					if(report.equalsIgnoreCase(v))colMap.put(report, col);
					else if(params.equalsIgnoreCase(v))colMap.put(params, col);
					else if(refName.equalsIgnoreCase(v))colMap.put(refName, col);
					else if(comment.equalsIgnoreCase(v))colMap.put(comment, col);
				}				
			}
		}
	}
	/**
	 * 读取其它设置
	 */
	private void readOtherSettings(Workbook workbook) {
		// Key/value rows below the "属性" header go into the same baseInfo used by readBaseInfo: the
		// key comes from the header column and the value from the column to its right. The first
		// row holding "补充说明" stops the scan, and rows above the header are ignored.
		String otherName="其它设置";		
		String additionalDesc = "补充说明";		
		String pro = "属性";
		
		Sheet sheet = workbook.getSheet(otherName);
		if(sheet==null)return;
		int propColIdx = -1;
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			int colIdx = findColumnIndex(prow,additionalDesc);
			if(colIdx>=0){
				return;
			}
			if(propColIdx>=0){
				String k = getCellValue(prow.getCell(propColIdx));
				String v = getCellValue(prow.getCell(propColIdx+1));
				if(!StringUtil.isNullOrBlank(k))baseInfo.put(k,v);
				continue;
			}
			propColIdx = findColumnIndex(prow,pro);
		}		
	}
	
	/**
	 * 读取打印设置
	 */
	private void readPrintSettings(Workbook workbook)
	{
		// Reads the optional print sheet below the "报表打印属性" header until a row containing "业务说明".
		// getPrintKeyMap decides whether a row's property names a font category; otherwise the
		// name is matched, ignoring case, against the labels declared here. Paper size and margins
		// are kept in locals and applied after the loop, so their rows may appear in any order
		// relative to the paper-spec row.
		String printName="打印设置";
		
		String printSpce = "打印规格";
		String printSpceLong = "套打纸张";
		String printSpceDesc ="纸张尺寸";
		String revokeSpec="是否分页";
		String PrintPageNo="打印页码";
		String gridHeaderPerPage="每页打印表头";
		String gridFooterPerPage="每页打印表尾";
		String colHeaderPerPage="每页打印列表头";
		String titlePerPage="每页打印标题";
		String sectionTitlePerPage="每页打印章节标题";
		String marginLeft="左页边距";
		String marginRight="右页边距";
		String marginTop="上页边距";
		String marginButtom="下页边距";
	
		// Each margin defaults to 1.0 when its row is absent; if the sheet is missing, the method
		// returns before the margin setting is touched.
		double paddingLeft = 1.0;
		double paddingTop = 1.0;
		double paddingRight = 1.0;
		double paddingButtom = 1.0;
		
		Sheet sheet = workbook.getSheet(printName);
		if(sheet==null)return;
		PrintSetting.PaperSetting pSetting = null;
		PrintSetting pSettings = this.printSetting;
		int propColIdx = -1;
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;
			// Uses break rather than return, so the margins and the paper spec are still resolved
			// after the marker row.
			int colIdx = findColumnIndex(prow,"业务说明");
			if(colIdx>=0){
				break;
			}
			if(propColIdx>=0){
				String prop = getCellValue(prow.getCell(propColIdx));
				String cate = getPrintKeyMap(prop);
				if(StringUtil.isNullOrBlank(cate)){
					if(printSpce.equalsIgnoreCase(prop)){
						String val = getCellValue(prow.getCell(propColIdx+1));
						baseInfo.put(prop, val);
						pSettings.setPaperSpec(val);
					}
					else if(printSpceLong.equalsIgnoreCase(prop)||printSpceDesc.equalsIgnoreCase(prop)){
						// Width and height come from the two cells right of the label and are used
						// only when both are non-blank. validtePaperForm turns each into an int,
						// while the display name keeps the raw texts; for example, 210 and 297
						// give "(210 * 297)".
						Cell c1 = prow.getCell(propColIdx+1);
						Cell c2 = prow.getCell(propColIdx+2);
						String val1 =  getCellValue(c1);
						String val2 =  getCellValue(c2);
						
						if(!StringUtil.isNullOrBlank(val1) && !StringUtil.isNullOrBlank(val2))
						{
							int w = validtePaperForm(val1);
							int h= validtePaperForm(val2);
							pSetting = new PrintSetting.PaperSetting();
							pSetting.size = new Rectangle(0,0,w,h);
							pSetting.paperName = String.format("(%s * %s)",val1,val2);
						}						
					}
					else if(marginLeft.equalsIgnoreCase(prop)){
						// Margin values are read two columns right of the label, not one. A blank
						// or non-numeric cell there makes Double.parseDouble throw
						// NumberFormatException.
						Cell c2 = prow.getCell(propColIdx+1);
						paddingLeft =  Double.parseDouble(getCellValue(prow.getCell(propColIdx+2)));
					}
					else if(marginRight.equalsIgnoreCase(prop)){
						Cell c2 = prow.getCell(propColIdx+1);
						paddingRight =  Double.parseDouble(getCellValue(prow.getCell(propColIdx+2)));						 
					}
					else if(marginTop.equalsIgnoreCase(prop)){
						Cell c2 = prow.getCell(propColIdx+1);
						paddingTop =   Double.parseDouble(getCellValue(prow.getCell(propColIdx+2)));						 
					}
					else if(marginButtom.equalsIgnoreCase(prop)){
						Cell c2 = prow.getCell(propColIdx+1);
						paddingButtom = Double.parseDouble(getCellValue(prow.getCell(propColIdx+2)));						 
					}
					else if(revokeSpec.equalsIgnoreCase(prop)){
						// Paging is kept both as raw text in baseInfo and as the isTrue result in
						// printSetting; the other yes/no flags go only to printSetting.
						String val = getCellValue(prow.getCell(propColIdx+1));
						baseInfo.put(prop, val);
						pSettings.setPagging(isTrue(val));
					}
					else if(PrintPageNo.equalsIgnoreCase(prop)){
						pSettings.setPrintPageNo(isTrue(getCellValue(prow.getCell(propColIdx+1))));
					}
					else if(colHeaderPerPage.equalsIgnoreCase(prop)){
						pSettings.setPrintGridColHeaderPerPage(isTrue(getCellValue(prow.getCell(propColIdx+1))));
					}
					else if(titlePerPage.equalsIgnoreCase(prop)){
						pSettings.setPrintTitlePerPage(isTrue(getCellValue(prow.getCell(propColIdx+1))));
					}
					else if(sectionTitlePerPage.equalsIgnoreCase(prop)){
						pSettings.setPrintSectionTitlePerPage(isTrue(getCellValue(prow.getCell(propColIdx+1))));
					}
					else if(gridHeaderPerPage.equalsIgnoreCase(prop)){
						pSettings.setPrintGridHeaderPerPage(isTrue(getCellValue(prow.getCell(propColIdx+1))));
					}
					else if(gridFooterPerPage.equalsIgnoreCase(prop)){
						pSettings.setPrintGridFooterPerPage(isTrue(getCellValue(prow.getCell(propColIdx+1))));
					}
				}
				else{
					// For a font category, a blank family keeps the current default family and a
					// blank size keeps its size. A size such as "10.5" is cut at the dot to 10
					// before parsing, and the entry is replaced by a new Font with plain style.
					Font font = this.defaultFonts.get(cate);
					String familyText = getCellValue(prow.getCell(propColIdx+1));
					if(StringUtil.isNullOrBlank(familyText)){
						familyText = font.getFamily();
					}
					String text = getCellValue(prow.getCell(propColIdx+2));
					int fontSize = font.getSize();
					if(!StringUtil.isNullOrBlank(text)){
						if(text.indexOf(".")>-1){
							text = text.substring(0,text.indexOf("."));
						}
						fontSize = Integer.parseInt(text); 
					}				
					defaultFonts.put(cate, new Font(familyText,Font.PLAIN,fontSize));
				}
				continue;
			}
			// A header is looked for only until propColIdx is set; after that every row is handled
			// as a property row above.
			propColIdx = findColumnIndex(prow,"报表打印属性");
		}		
		pSettings.getMarginSetting().setLeft(paddingLeft);
		pSettings.getMarginSetting().setTop(paddingTop);
		pSettings.getMarginSetting().setRight(paddingRight);
		pSettings.getMarginSetting().setBottom(paddingButtom);
		
		
		// The paper spec decides what the collected size means. A spec containing "套打" stores the
		// size as partPaperSetting, which is null if no size row had both values, and renames it,
		// e.g. "(210 * 297)" becomes "套打(210 * 297)" in both printSetting and baseInfo. A spec
		// containing "自定义" only renames the spec, and any other spec leaves the size unused.
		if(pSettings.getPaperSpec().indexOf("套打")>=0){
			this.partPaperSetting = pSetting;
			if(this.partPaperSetting!=null){
				partPaperSetting.paperName ="套打" +  partPaperSetting.paperName;
				pSettings.setPaperSpec(partPaperSetting.paperName);
				baseInfo.put(printSpce, partPaperSetting.paperName);
			}
		}
		else if(pSettings.getPaperSpec().indexOf("自定义")>=0){
			if(pSetting!=null){
				pSettings.setPaperSpec("自定义" +  pSetting.paperName);
				baseInfo.put(printSpce, pSettings.getPaperSpec());
			}
			
		}
	}
	/**初始化参数
	 * 参数设置
	 * 	 *条件名称	变量名	数据类型	显示变量名	默认值	录入控件	取值范围	用法	依赖关系
	 */
	private void readParamsDefine(Workbook workbook){
		readParamsDefineSheet(workbook,this);
	}
	/**
	 * Reads the required query-condition sheet into report, which may be another ReportDefine than
	 * this one. The first pass finds the header row and turns each later row with a condition name
	 * into a ParamDefine, or into an InputValidatorDefine when the usage is "录入校验". The second
	 * pass collects the UI layout lines that follow the "界面布局" marker.
	 */
	protected void readParamsDefineSheet(Workbook workbook,ReportDefine report){
		String paraSettingName="查询条件";	
		String paraName = "条件名称";	
		String paraVarName = "变量名";
		String paraDataType = "数据类型";
		String paraDataFormat = "数据格式";
		String paraCapName = "显示变量名";//标签		
		String paraDefaultVal = "默认值";
		String paraInputCtrl = "录入控件";
		String paraInputCtrlAttr = "控件属性";
		String paraDisableCondition = "只读";
		String paraInputScope = "取值范围";		
		String paraUsage = "用法";
		String paraDepends = "依赖关系";
		String paraInputOption="输入说明";
		
		Sheet sheet = workbook.getSheet(paraSettingName);
		if(sheet==null)throw new BicenterException("查询条件标签不存在");
		
		//colName->colIdx
		Map<String,Integer> colMap = new HashMap<>();
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			if(colMap.size()>0){
				int idx = getColIdx(colMap,paraName);
				if(idx<0)continue;
				Cell cell = prow.getCell(idx);
				if(cell==null||StringUtil.isNullOrBlank(cell.toString()))continue;
				
				ParamDefine param = new ParamDefine();
				param.setName(this.getCellValue(cell));
				param.setVarName(this.getCellValue(prow.getCell(getColIdx(colMap, paraVarName))));
				param.setDataType(this.getCellValue(prow.getCell(getColIdx(colMap, paraDataType))));
				param.setDataFormat(this.getCellValue(prow.getCell(getColIdx(colMap, paraDataFormat))));
				param.setVarCapName(this.getCellValue(prow.getCell(getColIdx(colMap, paraCapName))));
				param.setInput(this.getCellValue(prow.getCell(getColIdx(colMap, paraInputCtrl))));
				param.setInputScope(this.getCellValue(prow.getCell(getColIdx(colMap, paraInputScope))));
				// A numeric default is normalised through BigDecimal, e.g. ".5" becomes "0.5";
				// text such as "007" is kept as typed because isNumericText rejects a leading
				// zero.
				String dv = this.getCellValue(prow.getCell(getColIdx(colMap, paraDefaultVal)));
				if(isNumericText(dv)){
					param.setDefaultVal(new BigDecimal(dv).toString());
				}else param.setDefaultVal(dv);
				param.setInputOption(this.getCellValue(prow.getCell(getColIdx(colMap, paraInputOption))));
				// Dependency and usage are read only at a column index above zero, so they cannot
				// sit in the first column. Control attributes and the read-only condition are read
				// only when their headers exist.
				if(getColIdx(colMap, paraDepends)>0)
					param.setDepends(this.getCellValue(prow.getCell(getColIdx(colMap, paraDepends))));
				if(getColIdx(colMap, paraUsage)>0)
					param.setUsage(this.getCellValue(prow.getCell(getColIdx(colMap, paraUsage))));
				if(colMap.containsKey(paraInputCtrlAttr))
					param.setInputCtrlAttrs(this.getCellValue(prow.getCell(getColIdx(colMap, paraInputCtrlAttr))));
				if(colMap.containsKey(paraDisableCondition))
					param.setDisableCondition(this.getCellValue(prow.getCell(getColIdx(colMap, paraDisableCondition))));
				// Validator rows are kept apart from ordinary parameters, keyed by condition name,
				// and never enter params.
				if("录入校验".equalsIgnoreCase(param.getUsage())){
					InputValidatorDefine validator = new InputValidatorDefine(param.getName(),param.getInputScope(),param.getDefaultVal());
					report.validators.put(param.getName(), validator);
				}else{
					report.params.put(param.getName(), param);
					// A data-conversion parameter whose value range splits on ASCII or full-width
					// commas into more than one item marks the report as multi-unit; for example,
					// "元,万元" gives two parts.
					if("数据转换".equalsIgnoreCase(param.getUsage())&&param.inputScope.split("[，,]").length>1)
						report.hasMultiUnit = true;					
				}
			}
			else{
				if(colMap.size()>0)continue;
				
				for (int col = 0; col < prow.getLastCellNum(); col++) {
					String v = getCellValue(prow.getCell(col));
					if(StringUtil.isNullOrBlank(v))continue;
					if(paraName.equalsIgnoreCase(v))colMap.put(paraName, col);
					else if(paraVarName.equalsIgnoreCase(v))colMap.put(paraVarName, col);
					else if(paraDataType.equalsIgnoreCase(v))colMap.put(paraDataType, col);
					else if(paraDataFormat.equalsIgnoreCase(v))colMap.put(paraDataFormat, col);
					else if(paraCapName.equalsIgnoreCase(v))colMap.put(paraCapName, col);
					else if(paraDefaultVal.equalsIgnoreCase(v))colMap.put(paraDefaultVal, col);
					else if(paraInputCtrl.equalsIgnoreCase(v))colMap.put(paraInputCtrl, col);
					else if(paraInputCtrlAttr.equalsIgnoreCase(v))colMap.put(paraInputCtrlAttr, col);
					else if(paraDisableCondition.equalsIgnoreCase(v))colMap.put(paraDisableCondition, col);
					else if(paraInputScope.equalsIgnoreCase(v))colMap.put(paraInputScope, col);
					else if(paraUsage.equalsIgnoreCase(v))colMap.put(paraUsage, col);
					else if(paraDepends.equalsIgnoreCase(v))colMap.put(paraDepends, col);
					else if(paraInputOption.equalsIgnoreCase(v))colMap.put(paraInputOption, col);
				}				
			}
		}
		
		// uiSetting turns on after the row containing "界面布局", and that marker row itself is not
		// collected.
		boolean uiSetting = false;
		List<CellRangeAddress> merges = getMergedRegions(sheet);		
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;	
			if(uiSetting){
				// The method returns as soon as the row two below shows "条件名称" in the
				// condition-name column. When two rows below is past the last row, the current row
				// is checked instead.
				int ss = row + 2;
				if(row + 2 > sheet.getLastRowNum())ss = row;
				Row prow1  = sheet.getRow(ss);
				
				if(prow1!=null){
					String v = getCellValue(prow1.getCell(colMap.get(paraName)));
					if(paraName.equalsIgnoreCase(v))return;
				}
				// Each layout line joins the row's non-blank cell texts with commas. A cell lying
				// in a merged region that spans columns gets ";n", where n is the number of
				// columns beyond the first; for example, a label merged over three columns
				// followed by a plain cell gives "开始日期;2,结束日期".
				StringBuilder sb = new StringBuilder();
				for (int col = 0; col < prow.getLastCellNum(); col++) {
					Cell cell =  prow.getCell(col);
					String v = getCellValue(cell);
					if(StringUtil.isNullOrBlank(v))continue;
					if(sb.length()>0)sb.append(",");
					sb.append(v);
					CellRangeAddress range = this.findMergedRegion(merges, cell);
					if(range!=null){
						int noCol = range.getLastColumn()-range.getFirstColumn();
						//跨列
						if(noCol>0)sb.append(";"+noCol);
					}
				}
				if(sb.length()>0){
					report.paramsLines.add(sb.toString());
				}
			}
			else{
				for (int col = 0; col < prow.getLastCellNum(); col++) {
					Cell cell =  prow.getCell(col);
					String v = getCellValue(cell);
					if("界面布局".equalsIgnoreCase(v))uiSetting = true;
				}
			}			
		}
	}
	/**
	 * Returns null when the sheet named by the sqlDefine field is missing.
	 */
	protected SqlDefineManager readSqlDefineSheet(Workbook workbook){
		Sheet sheet = workbook.getSheet(this.sqlDefine);
		SqlDefineManager sdm = null;
		if(sheet!=null){
			sdm = parseSqlDefineSheet(sheet);
		}
		return sdm;
	}
	/**
	 * Header titles may appear on any row; they are recorded by column and skipped, so a header
	 * row produces no definition. The indices carry into the following rows until another header
	 * row moves them. Name and query text may sit in column 0, but usage, data source and
	 * parameters are recognised only at indices above 0.
	 */
	private SqlDefineManager parseSqlDefineSheet(Sheet sheet){
		SqlDefineManager sdm = new SqlDefineManager();
		int nameIdx=-1,sqlIdx=-1,usageIdx=-1,dsIdx=-1,paramsIdx=-1,groupIdx=-1;
		
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;
			
			String name=null,sqltext = null,usage=null,ds=null,params=null,groupBy=null;
			for (int col = 0; col < prow.getLastCellNum(); col++) {
				Cell cell =  prow.getCell(col);
				String v = getCellValue(cell);
				if(StringUtil.isNullOrBlank(v))continue;
				
				if(v.equalsIgnoreCase("查询名称")){nameIdx = col;continue;}
				if(v.equalsIgnoreCase("查询定义")){sqlIdx = col;continue;}
				if(v.equalsIgnoreCase("用法")){usageIdx = col;continue;}
				if(v.equalsIgnoreCase("数据源")){dsIdx = col;continue;}				
				if(v.equalsIgnoreCase("选择参数")){paramsIdx = col;continue;}			
				if(v.equalsIgnoreCase("分组字段")){groupIdx = col;continue;}
				
				if(nameIdx>=0 && nameIdx==col){name = v;}
				if(sqlIdx>=0 && sqlIdx==col){sqltext = v;}
				if(usageIdx>0 && usageIdx==col){usage = v;}
				if(dsIdx>0 && dsIdx==col){ds = v;}
				if(paramsIdx>0 && paramsIdx==col){params = v;}
				if(groupIdx>0 && groupIdx==col
					&&!StringUtil.isNullOrBlank(v)){groupBy = v;}				
			}	
			// Rows without a query name are ignored. Usage "前置处理" makes a pre-processing query,
			// and anything else makes a normal query.
			if(StringUtil.isNullOrBlank(name))continue;
			
			if("前置处理".equalsIgnoreCase(usage)){
				sdm.addPreSql(createSqlDefine(name, sqltext, ds,params));
			}else{
				sdm.addQuerySql(createSqlDefine(name, sqltext, ds,params));
				if(groupBy!=null){
					String[] tmps = groupBy.trim().split("[,，]");
					RowsetGroupDefine grp = new RowsetGroupDefine();
					grp.setName("g");
					grp.setSqlName(name);
					for(String f:tmps){
						f = f.trim();
						if(f.length()>0)grp.getFields().add(f);
					}
				}
			}
		}	
		
		return sdm;
	
	}
	/**
	 * Parses the same sqlDefine sheet again into expression definitions, and returns null when
	 * that sheet is missing.
	 */
	protected SqlExpressionManager readSqlExpressionDefineSheet(Workbook workbook){
		Sheet sheet = workbook.getSheet(this.sqlDefine);
		SqlExpressionManager sdm = null;
		if(sheet!=null){
			sdm = parseSqlExpressionSheet(sheet);
		}
		return sdm;
	}
	/**
	 * Uses the same column rules as parseSqlDefineSheet. For a normal query, a non-blank grouping
	 * cell adds a RowsetGroupDefine named after the query with break line "page". Its fields come
	 * from splitting on ASCII or full-width commas and trimming, so "区域, 部门,," yields 区域 and 部门.
	 */
	private SqlExpressionManager parseSqlExpressionSheet(Sheet sheet){
		SqlExpressionManager sdm = new SqlExpressionManager();
		int nameIdx=-1,sqlIdx=-1,usageIdx=-1,dsIdx=-1,paramsIdx=-1,groupIdx=-1;
		
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;
			
			String name=null,sqltext = null,usage=null,ds=null,params=null,groupBy=null;
			for (int col = 0; col < prow.getLastCellNum(); col++) {
				Cell cell =  prow.getCell(col);
				String v = getCellValue(cell);
				if(StringUtil.isNullOrBlank(v))continue;
				
				if(v.equalsIgnoreCase("查询名称")){nameIdx = col;continue;}
				if(v.equalsIgnoreCase("查询定义")){sqlIdx = col;continue;}
				if(v.equalsIgnoreCase("用法")){usageIdx = col;continue;}
				if(v.equalsIgnoreCase("数据源")){dsIdx = col;continue;}				
				if(v.equalsIgnoreCase("选择参数")){paramsIdx = col;continue;}			
				if(v.equalsIgnoreCase("分组字段")){groupIdx = col;continue;}
				
				if(nameIdx>=0 && nameIdx==col){name = v;}
				if(sqlIdx>=0 && sqlIdx==col){sqltext = v;}
				if(usageIdx>0 && usageIdx==col){usage = v;}
				if(dsIdx>0 && dsIdx==col){ds = v;}
				if(paramsIdx>0 && paramsIdx==col){params = v;}
				if(groupIdx>0 && groupIdx==col
					&&!StringUtil.isNullOrBlank(v)){groupBy = v;}				
			}	
			if(StringUtil.isNullOrBlank(name))continue;
			
			if("前置处理".equalsIgnoreCase(usage)){
				sdm.addPreSql(createSqlExpressionDefine(name, sqltext, ds,params));
			}else{
				SqlExpressionDefine sqld = createSqlExpressionDefine(name, sqltext, ds,params);
				if(groupBy!=null){
					String[] tmps = groupBy.trim().split("[,，]");
					RowsetGroupDefine grp = new RowsetGroupDefine();
					grp.setName(name);
					grp.setSqlName(name);
					grp.setBreakLine("page");
					for(String f:tmps){
						f = f.trim();
						if(f.length()>0)grp.getFields().add(f);
					}
					sqld.addGroupDefine(grp);
				}
				sdm.addQuerySql(sqld);
			}
		}	
		
		return sdm;
	
	}
	
	/**
	 * Takes the sheet named by layoutDefine and falls back to "表样定义". The body reads this.sqlMan
	 * rather than sqlDefineMan; readDefine sets that field to the same manager beforehand.
	 */
	private void readLayoutSheet(Workbook workbook,SqlDefineManager sqlDefineMan){
		String r = "表样定义";
		
		Sheet sheet = workbook.getSheet(this.layoutDefine);
		if(sheet==null){
			sheet = workbook.getSheet(r);
		}
		if(sheet==null){
			throw new BicenterException("标签页 " + layoutDefine + " 不存在！");
		}
		readLayoutSheetBody(workbook,sheet,this.sqlMan);
	}
	private void readLayoutSheetBody(Workbook workbook,Sheet sheet,SqlDefineManager sqlDefines)
	{
		readReportLayoutSheet(workbook,sheet,sqlDefines,this);
	}
	/**
	 * Reads consecutive sections. Each ReportSectionPoiDefine.readDefine starts at startRow, and
	 * its return value becomes the next start row; a negative value ends the loop. Ids are the
	 * section count before adding, so "0", "1" and so on. Because the post-increment compares
	 * values 0 through 20, limitTime allows at most 21 sections. A later section with a non-blank
	 * title or subtitle overrides the one set by an earlier section.
	 */
	protected void readReportLayoutSheet(Workbook workbook,Sheet sheet,SqlDefineManager sqlDefines,ReportDefine report){
		int startRow = 0;		
		int limitTime = 0;
		while(startRow>=0 && limitTime++<=20){
			ReportSectionPoiDefine section = new ReportSectionPoiDefine();
			section.setId( Integer.toString(report.sections.size()));
			
			startRow = section.readDefine(workbook,sheet,sqlDefines,params,startRow);
			if(!StringUtil.isNullOrBlank(section.title))report.setTitle(section.title);
			if(!StringUtil.isNullOrBlank(section.subtitle))report.setSubtitle(section.subtitle);			
			report.sections.add(section);
		}
	}
	
	
	/**
	 * Chart definitions are column-oriented. The row containing "名称" fixes the name column, and
	 * each column to its right is one chart whose map uses each row's name cell as its key. The
	 * header row is read too, so each chart's "名称" entry is its title and becomes its key in
	 * charts. For example, header 名称|销量图 with row 类型|bar gives charts["销量图"] = {名称=销量图, 类型=bar}.
	 */
	private void readCharts(Workbook workbook){
		Sheet sheet = getChartSheet(workbook);
		if(sheet==null)return;
		
		//colName-->>colData
		List<Map<String,String>> colMap = new ArrayList<>();
		int nameCol = -1;
		String colName = "名称";
		
		for (int i = 0;i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if(row==null)continue;
			if(nameCol<0)nameCol = findColumnIndex(row,colName);
			if(nameCol<0)continue;
			
			String name = getCellValue(row.getCell(nameCol));
			for (int col = nameCol + 1; col < row.getLastCellNum(); col++) {
				String v = getCellValue(row.getCell(col));
				if(StringUtil.isNullOrBlank(v))continue;
				// List position col-nameCol-1 holds the chart for that column, and a new map is
				// appended when the list is shorter. Blank cells add no entry.
				Map<String,String> v1 = null;
				if(colMap.size()>col-nameCol-1)v1 =colMap.get(col-nameCol-1);
				else{
					v1 = new HashMap<String,String>();
					colMap.add(v1);
				}
				v1.put(name, v);
			}			
		}
		for(Map<String,String> v1:colMap){
			charts.put(v1.get(colName), v1);
			
		}
		
	}
	
	/**
	 * Looks up "图形定义" and then "chart", and returns null when neither sheet exists.
	 */
	private Sheet getChartSheet(Workbook workbook){
		String chartDefine = "图形定义";
		String chartDefine1 ="chart";
		
		Sheet sheet = workbook.getSheet(chartDefine);
		if(sheet==null)sheet = workbook.getSheet(chartDefine1);
		return sheet;		
	}
	/**初始化存贮设置
	 * 参数设置
	 * 	 *字段名	变量名	数据类型	数据格式
	 */
	private void readStorageSettings(Workbook workbook){
		// Reads the optional storage sheet in two passes. The first pass takes the cell right of
		// the labels "数据源", "报表存储表名" and "补录数据表名", one label per row, and stops at the row
		// containing the field-name header.
		String sheetName="存储定义";	
		String fieldName = "字段名";	
		String varName = "变量名";
		String fieldType = "数据类型";
		String fieldFormat = "数据格式";
		
		Sheet sheet = workbook.getSheet(sheetName);
		if(sheet==null)return;
		
		String ds = null;
		String reportTableName = null;
		String dataTableName = null;
		boolean readReportTb = false;		
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			for (int col = 0; col < prow.getLastCellNum(); col++) {
				Cell cell =  prow.getCell(col);
				String txt = getCellValue(cell);
				
				if("数据源".equalsIgnoreCase(txt)){
					ds = getCellValue(prow.getCell(col+1));
					break;
				}
				if("报表存储表名".equalsIgnoreCase(txt)){
					reportTableName = getCellValue(prow.getCell(col+1));
					break;
				}
				if("补录数据表名".equalsIgnoreCase(txt)){
					dataTableName = getCellValue(prow.getCell(col+1));
					break;
				}
				if(fieldName.equalsIgnoreCase(txt)){
					readReportTb = true;
					break;
				}
			}		
			if(readReportTb)break;
		}
		// A report-table or data-table DbStorageDefine is created only when its table label was
		// found, and both use the same data source.
		if(reportTableName!=null){
			reportStoreDef = new DbStorageDefine();
			reportStoreDef.setDataSrc(ds);
			reportStoreDef.setTableName(reportTableName);
		}
		if(dataTableName!=null){
			modifyStoreDef = new DbStorageDefine();
			modifyStoreDef.setDataSrc(ds);
			modifyStoreDef.setTableName(dataTableName);
		}
		//colName->colIdx
		Map<String,Integer> colMap = new HashMap<>();
		// The second pass maps each field name to a ParamDefine holding its variable, type and
		// format. Rows with a blank field name are skipped, and the same ParamDefine object is
		// registered on both storage definitions when both exist.
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			if(colMap.size()>0){
				int idx = getColIdx(colMap,fieldName);
				if(idx<0)continue;
				Cell cell = prow.getCell(idx);
				if(StringUtil.isNullOrBlank(getCellValue(cell)))continue;
				
				String field = getCellValue(prow.getCell(getColIdx(colMap, fieldName)));				
				ParamDefine param = new ParamDefine();
				param.setName(this.getCellValue(cell));
				param.setVarName(this.getCellValue(prow.getCell(getColIdx(colMap, varName))));
				param.setDataType(this.getCellValue(prow.getCell(getColIdx(colMap, fieldType))));
				param.setDataFormat(this.getCellValue(prow.getCell(getColIdx(colMap, fieldFormat))));
				//表字段=>参数
				if(reportStoreDef!=null)reportStoreDef.addFieldVarMap(field,param);
				if(modifyStoreDef!=null)modifyStoreDef.addFieldVarMap(field,param);
			}
			else{
				if(colMap.size()>0)continue;
				
				for (int col = 0; col < prow.getLastCellNum(); col++) {
					String v = getCellValue(prow.getCell(col));
					if(StringUtil.isNullOrBlank(v))continue;

					if(varName.equalsIgnoreCase(v))colMap.put(varName, col);
					else if(fieldType.equalsIgnoreCase(v))colMap.put(fieldType, col);
					else if(fieldFormat.equalsIgnoreCase(v))colMap.put(fieldFormat, col);
					else if(fieldName.equalsIgnoreCase(v))colMap.put(fieldName, col);					
				}				
			}
		}		
	}
	/**初始化回写设置
	 */
	private void readWritebackSettings(Workbook workbook){
		// Reads the optional writeback sheet. The first pass takes the data source and the table
		// name from the cells right of their labels, scanning every row of the sheet.
		String sheetName="回写设置";	
		String fieldName = "字段名";	
		String mapType = "映射类型";
		String mapContent = "映射内容";
		String dataType = "数据类型";
		String fieldFormat = "数据格式";
		String getValPolicy="取值策略";
		String usage = "用法";
		
		Sheet sheet = workbook.getSheet(sheetName);
		if(sheet==null)return;
		
		String ds = null;
		String tablename = null;
		boolean readReportTb = false;		
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			for (int col = 0; col < prow.getLastCellNum(); col++) {
				Cell cell =  prow.getCell(col);
				String txt = getCellValue(cell);
				
				if("数据源".equalsIgnoreCase(txt)){
					ds = getCellValue(prow.getCell(col+1));
					break;
				}
				if("回写表名".equalsIgnoreCase(txt)){
					tablename = getCellValue(prow.getCell(col+1));
					break;
				}
			}		
			if(readReportTb)break;
		}
		
		// A WritebackDefine is created whenever the sheet exists, even when the data source or the
		// table name was not found and stays null.
		writebackDef = new WritebackDefine();
		writebackDef.setDataSrc(ds);
		writebackDef.setTableName(tablename);
		
		
		Map<String,Integer> colMap = new HashMap<>();
		for (int row = 0; row <= sheet.getLastRowNum(); row++) {
			Row prow = sheet.getRow(row);
			if(prow==null)continue;			
			// Each row below the column header becomes a MapDefine keyed by its field name. The
			// usage column is optional, and rows with a blank field name are skipped.
			if(colMap.size()>0){
				int idx = getColIdx(colMap,fieldName);
				if(idx<0)continue;
				Cell cell = prow.getCell(idx);
				if(StringUtil.isNullOrBlank(getCellValue(cell)))continue;
				
				String field = getCellValue(prow.getCell(getColIdx(colMap, fieldName)));				
				String type = getCellValue(prow.getCell(getColIdx(colMap, mapType)));
				
				WritebackDefine.MapDefine param = new WritebackDefine.MapDefine();
				param.setMapType(type);
				param.setVal(this.getCellValue(prow.getCell(getColIdx(colMap, mapContent))));
				param.setValType(this.getCellValue(prow.getCell(getColIdx(colMap, dataType))));
				if (colMap.containsKey(usage))
					param.setUsage(this.getCellValue(prow.getCell(getColIdx(colMap, usage))));
				param.setGetValPolicy(this.getCellValue(prow.getCell(getColIdx(colMap, getValPolicy))));
				param.setField(field);
				
				writebackDef.addFieldMappingMap(field, param);
			}
			else{
				if(colMap.size()>0)continue;
				
				for (int col = 0; col < prow.getLastCellNum(); col++) {
					String v = getCellValue(prow.getCell(col));
					if(StringUtil.isNullOrBlank(v))continue;

					if(mapType.equalsIgnoreCase(v))colMap.put(mapType, col);
					else if(mapContent.equalsIgnoreCase(v))colMap.put(mapContent, col);
					else if(dataType.equalsIgnoreCase(v))colMap.put(dataType, col);
					else if(fieldFormat.equalsIgnoreCase(v))colMap.put(fieldFormat, col);
					else if(fieldName.equalsIgnoreCase(v))colMap.put(fieldName, col);
					else if(usage.equalsIgnoreCase(v))colMap.put(usage, col);
					else if(getValPolicy.equalsIgnoreCase(v))colMap.put(getValPolicy, col);
				}				
			}
		}		
	}

	/**
	 * Copies every merged region of the sheet into a list, so findMergedRegion can scan them once
	 * per cell.
	 */
	static List<CellRangeAddress> getMergedRegions(Sheet sheet){
		List<CellRangeAddress> l = new ArrayList<>();
		int count = sheet.getNumMergedRegions();
		for(int i=0;i<count;i++){
			l.add(sheet.getMergedRegion(i));
		}
		return l;
	}
	/**
	 * Returns the first region whose row and column bounds, both inclusive, contain the cell,
	 * found by a linear scan. It returns null for a null cell or when no region covers the cell.
	 */
	static CellRangeAddress findMergedRegion(List<CellRangeAddress> list,Cell cell){
		if(cell==null){
			return null;
		}
		int firstC=0,lastC=0,firstR=0,lastR=0;
		for(CellRangeAddress ca:list){
			firstC=ca.getFirstColumn();
			lastC=ca.getLastColumn();
			firstR=ca.getFirstRow();
			lastR=ca.getLastRow();
			if (cell.getColumnIndex() <= lastC  && cell.getColumnIndex() >= firstC ) {
                if (cell.getRowIndex() <= lastR  && cell.getRowIndex() >= firstR) {
                    return ca ;
                }
            }
		}
		return null;
	}

	/**
	 * Returns the index of the first cell whose text, as formatted by getCellValue, equals colName
	 * ignoring case. It returns -1 when there is no match, including for a row without cells,
	 * where getLastCellNum gives -1 and the loop does not run.
	 */
	private int findColumnIndex(Row row,String colName){
		for(int col = 0;col < row.getLastCellNum();col++){
			String v = getCellValue(row.getCell(col));
			if(colName.equalsIgnoreCase(v))return col;
		}
		return -1;
	}
	/**
	 * Null or blank cells give "". A numeric cell in General or text ("@") format is rendered
	 * without a trailing ".0" when whole, so 3.0 gives "3" and 2.5 gives "2.5". Other cells use
	 * the trimmed toString.
	 */
	protected static String getCellValue(Cell cell) {
		  
		if(cell==null || StringUtil.isNullOrBlank(cell.toString())) {
			return "";
		}
		if(cell.getCellType()==Cell.CELL_TYPE_NUMERIC 
			&&("General".equalsIgnoreCase(BuiltinFormats.getBuiltinFormat(cell.getCellStyle().getDataFormat()))
					||"@".equalsIgnoreCase(BuiltinFormats.getBuiltinFormat(cell.getCellStyle().getDataFormat())))){
			double v = cell.getNumericCellValue();
			
			// Whole values outside int range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE
			// through the cast, and Double.toString may use exponent form for very small
			// fractions.
			if(v%1 ==0){
				return Integer.valueOf((int) v).toString();
			}else{
				return Double.valueOf(v).toString();
			}
		}
		return cell.toString().trim();
	
	}
	/*
	 * 以0开头且第二位不是小数点的文本不视为数字
	 */
	private boolean isNumericText(String v){
		// Apart from the leading-zero rule, the result is whether BigDecimal accepts v: "0.5", "0"
		// and "1E3" pass, while null or blank text fails parsing and gives false.
		try{
			if(v!=null && v.length()>=2 && v.substring(0, 1).equals("0") &&!v.substring(1, 2).equals(".")){
				return false;
			}
			new BigDecimal(v); 
			return true; 
		}
		catch(Exception e){
			return false;
		}
	}

}
