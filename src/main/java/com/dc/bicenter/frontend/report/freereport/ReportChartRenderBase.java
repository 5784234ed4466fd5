/*
 * Collects numeric chart data from a rendered free-form report for subclasses that draw the
 * charts. Each chart's definition is a map of string properties on ReportDefine, read through
 * getChartProperty. readDatas renders page 0 of the report once through a
 * FreeReportResultSetManager, built from context locator parameters. It then turns each chart's
 * data-series spec into an array of MvDataCell lists, one list per series. A spec of column
 * letters yields one cell per data row, and a spec of row numbers yields one cell per data column.
 * readDatasOld builds ChartCell lists the same way without drill-down or context parameters.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.IReportRender;
import com.dc.bicenter.frontend.report.ReportBase;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.frontend.web.chart.dataset.ChartCell;
import com.dc.bicenter.frontend.web.chart.dataset.MvDataCell;
import com.dc.bicenter.util.NumberUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 自由报表中的图表HTML代码的生成
 */
public abstract class ReportChartRenderBase implements IReportRender {

	@Override
	public abstract <T> T render(ReportBase reportBase , IContext context);	

	
	/**
	 * The manager is keyed by the report id from getReportId, the "locatorParams" context
	 * attribute, and the number of sections in the definition.
	 */
	protected FreeReportResultSetManager getReportResultMan(ReportDefine reportDefine , IContext context){
		
		Map<String, String> params = getLocatorParams(context);
		
		return new FreeReportResultSetManager(
				getReportId(reportDefine) , params , reportDefine.getSections().size());
	}	
	
	
	/**读取统计图属性
	 * @param reportDefine
	 * @param chartName
	 * @param propName
	 * @param defaultValue
	 * @return
	 */
	protected String getChartProperty(ReportDefine reportDefine, String chartName , String propName, String defaultValue){
		// The chart must exist in getCharts(). Otherwise chartDef is null and the lookup throws
		// NullPointerException. A property that is present always wins over defaultValue, even
		// when it is an empty string.
		Map<String, String> chartDef = (Map<String, String>)reportDefine.getCharts().get(chartName);
		String value = chartDef.get(propName);
		if(null == value){
			return defaultValue;
		}
		return value;
	}
	
	
	
	private ParametersHolder getGlobalParams(IContext context) {
		// Hidden-column lookup in readDatas depends on this "globleParams" attribute, with its
		// spelling as written.
		return (ParametersHolder) context.getAttribute("globleParams");
	}
	
	
	
	/**实现所有图表的数据获取
	 * @param reportDefine
	 * @param context
	 * @return
	 * <li>TimestampedValue 数据的时间</li>
	 * <li>Map 所有统计图表的原始数据，key=chart name, value=图表数据</li>
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TimestampedValue<Map<String, List[]>> readDatas(ReportDefine reportDefine , IContext context){
		
		// All charts share the single result set and formula context loaded below, so the report
		// is rendered once per call however many charts are defined.
		FreeReportResultSetManager resultSetMan = getReportResultMan(reportDefine, context);
		
		Map<String, ?> charts = reportDefine.getCharts();
		Map<String , List[]> result = new HashMap<String, List[]>();
		
//		统计图所需的数据都取第一页的数据
		int pageIdx = 0;

		// Only section 0, page 0 is read. The returned timestamp is the report file time and is
		// carried into the result.
		TimestampedValue tVal = resultSetMan.getReport(0, pageIdx, reportDefine ,context);
		Date repfileTime = tVal.getTime();
		ReportResultSet rs = (ReportResultSet)tVal.getValue();
		
//		隐藏的列或行的索引
		IContext formulaContext = FormulaDataCell.prepareContext(rs, reportDefine.getHideColIdxs(0 , getGlobalParams(context)) , context);
		
		for (String chartName : charts.keySet()) {
			String chartDataFns = getChartProperty(reportDefine, chartName, "数据序列所在列或行", null);
			// Only the data-series property has no default. The others default to empty strings,
			// and type defaults to the bar-chart value.
			if(chartDataFns == null){
				throw new BicenterException("统计图定义必须指定数据序列所在列或行！");
			}
			String xNameFns = getChartProperty(reportDefine, chartName, "数据点名称", "");
			String yNameFns = getChartProperty(reportDefine, chartName, "数据序列名称", "");
			String linkageParamFns = getChartProperty(reportDefine, chartName, "联动参数所在列或行", "");
			String typeFns = getChartProperty(reportDefine, chartName, "类型", "柱状图");
			
			// Splits on both ASCII and full-width commas. Java drops trailing empty strings, so a
			// spec of just "," yields a zero-length array and triggers the check below, while an
			// empty name spec such as "" yields one empty element.
			String[] chartDataFnArr = chartDataFns.split("[,，]");
			String[] xNameFnArr = xNameFns.split("[,，]");
			String[] yNameFnArr = yNameFns.split("[,，]");
			String[] typeFnArr = typeFns.split("[,，]");
			String[] paramFnArr = linkageParamFns.split("[,，]");
			
			if(chartDataFnArr.length <= 0)
				throw new BicenterException("数据序列所在列或行 定义错误！");

			// Blank fragments are dropped. The later type, name and parameter lookups use
			// positions in this filtered list, not in the raw split.
			List<String> headerFns = new LinkedList<String>();
			for(String headerFn : chartDataFnArr){
				String fn = headerFn.trim();
				if(!StringUtil.isNullOrBlank(fn)){
					headerFns.add(fn);
				}
			}
			
			List<MvDataCell>[] headers = new List[headerFns.size()];

			int idx = 0;
			for(String headerFn : headerFns){
				// Fallbacks differ per property. With series "B,C,D", types "bar" and x names "A":
				// every series gets type "bar" (the first entry), every series gets x name "A"
				// (the last entry), and only a missing series name or context parameter becomes
				// "".
				String type = typeFnArr.length > idx ? typeFnArr[idx] : typeFnArr[0];
				String xName = xNameFnArr.length > idx ? xNameFnArr[idx] : xNameFnArr[xNameFnArr.length-1];
				String yName = yNameFnArr.length > idx ? yNameFnArr[idx] : "";
				String contextParams = paramFnArr.length > idx ? paramFnArr[idx] : "";

				headers[idx] = buildMvDataCells(reportDefine,rs, yName, type, headerFn, xName , contextParams, formulaContext);

				// The same array is stored under the chart name on every pass, and later passes
				// fill further slots in place.
				result.put(chartName, headers);
				idx++;				
			}
		}
		
		
		// Maps each chart name to its series array, with the page-0 file time attached.
		return new TimestampedValue<Map<String, List[]>>(result, repfileTime);
	}
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map<String , List[]> readDatasOld(ReportDefine reportDefine , IContext context){
		
		// Column-letter specs give one ChartCell per data row per series, with the x name taken
		// from the matching x-name column. Digit specs give one per data column, with the column
		// index as the x name. Any other first entry throws.
		FreeReportResultSetManager resultSetMan = getReportResultMan(reportDefine, context);
		
		Map<String, ?> charts = reportDefine.getCharts();
		Map<String , List[]> result = new HashMap<String, List[]>();
		

		ReportResultSet rs = resultSetMan.getReport(0, 0, reportDefine ,context).getValue();
		
		for (String chartName : charts.keySet()) {
			
			Map<String, Object> chartDef = (Map<String, Object>)charts.get(chartName);
			
			String chartDataFns = (String)chartDef.get("数据序列所在列或行");
			String xNameFns = (String)chartDef.get("数据点名称");
			String yNameFns = (String)chartDef.get("数据序列名称");
			String typeFns = (String)chartDef.get("类型");
			
			String[] chartDataFnArr = chartDataFns.split("[,，]");
			String[] xNameFnArr = xNameFns.split("[,，]");
			String[] yNameFnArr = yNameFns.split("[,，]");
			String[] typeFnArr = typeFns.split("[,，]");
			
			if(chartDataFnArr.length <= 0)
				throw new BicenterException("数据序列所在列或行 定义错误！");
			
			// Only the first entry decides between the column and row interpretation.
			if(chartDataFnArr[0].trim().matches("[a-zA-Z]+")){
				
				List<Integer> dataIndices = new LinkedList<Integer>();
				for(String columnLetter : chartDataFnArr){
					String colLet = columnLetter.trim();
					if(!StringUtil.isNullOrBlank(colLet)){
						int columnIdx = reportDefine.getSections().get(0).convertCellColumnIdx(colLet);
						dataIndices.add(Integer.valueOf(columnIdx));
					}
				}
				
				List<ChartCell>[] chartDatas = new List[dataIndices.size()];
				
				for(int rowIdx=0; rowIdx<rs.getDataRowCount(); rowIdx++){
					
					int idx = 0;
					for(Integer columnIdx : dataIndices){
						
						Object dataCellValue = rs.getDataCell(columnIdx, rowIdx).getValue();
						Number numData = NumberUtil.parseNumber(dataCellValue);
						// The row index is the x name unless an x-name column is given for this
						// series position.
						String xDataName = Integer.toString(rowIdx);
						if(xNameFnArr.length > idx){
							String colLet = xNameFnArr[idx].trim();
							if(!StringUtil.isNullOrBlank(colLet)){
								DataCell dataCellOfXName = CellFetcher.getCellByExcelCol(reportDefine, 0, rs, colLet, rowIdx , context);
								xDataName = getCellText(dataCellOfXName);
							}
						}
						
						ChartCell cell = new ChartCell(xDataName, yNameFnArr.length > idx ? yNameFnArr[idx] : "", numData.doubleValue());
						cell.setUserData("type", typeFnArr.length > idx ? typeFnArr[idx] : typeFnArr[0]);
						if(chartDatas[idx] == null)
							chartDatas[idx] = new LinkedList<ChartCell>();
						
						chartDatas[idx].add(cell);
						idx++;
					}
				}
				
				result.put(chartName, chartDatas);
				
			}else if(chartDataFnArr[0].trim().matches("[0-9]+")){
				
				List<Integer> dataIndices = new LinkedList<Integer>();
				for(String rowLet : chartDataFnArr){
					String rowLetter = rowLet.trim();
					if(!StringUtil.isNullOrBlank(rowLetter)){
						int rowIdx = reportDefine.getSections().get(0).convertCellColumnIdx(rowLetter);
						dataIndices.add(Integer.valueOf(rowIdx));
					}
				}
				
				List<ChartCell>[] chartDatas = new List[dataIndices.size()];
				
				for(int columnIdx=0; columnIdx<rs.getDataColCount(); columnIdx++){
					
					int idx = 0;
					for(Integer rowIdx : dataIndices){
						
						Object dataCellValue = rs.getDataCell(columnIdx, rowIdx).getValue();
						Number numData = NumberUtil.parseNumber(dataCellValue);

						ChartCell cell = new ChartCell(
								Integer.toString(columnIdx),  yNameFnArr[idx] == null ? "" : yNameFnArr[idx] , numData.doubleValue());
						cell.setUserData("type", idx>typeFnArr.length-1 ? typeFnArr[0] : typeFnArr[idx]);
						if(chartDatas[idx] == null)
							chartDatas[idx] = new LinkedList<ChartCell>();
						
						chartDatas[idx].add(cell);
						idx++;
					}
				}
				
				result.put(chartName, chartDatas);
			}else{
				throw new BicenterException("数据序列所在列或行 定义错误！");
			}
		}
		
		return result;
	}

	/**读取指定行索引指定单元格中的数据
	 * @param reportDefine
	 * @param rs
	 * @param yName
	 * @param type
	 * @param cellFns
	 * @param rowIdx
	 * @param xNameFn
	 * @param contextParams
	 * @param formulaContext
	 * @return
	 */
	@SuppressWarnings("unchecked" )
	private MvDataCell buildMvDataCell( ReportDefine reportDefine,
									  ReportResultSet rs,
									  String yName, 
									  String type, 
									  List<String> cellFns,
									  int rowIdx,
									  String xNameFn,
									  String contextParams,
									  IContext formulaContext){
		
		// The row index is the default x name. rowUniName and the drill-down data are set only
		// when an x-name column is given.
		String xDataName = Integer.toString(rowIdx);
		MvDataCell chartCell = new MvDataCell(xDataName, yName, null);
		String rowUniName = "";
		int i = 0;
		for( String cellFn : cellFns ){

			// A letter fragment is a column, read at rowIdx. A digit fragment is a row, and in
			// that case the index argument is a data column index supplied by buildMvDataCells.
			if(cellFn.matches("[a-zA-Z]+")){
				if(!StringUtil.isNullOrBlank(xNameFn)){
					DataCell dataCellOfXName = CellFetcher.getCellByExcelCol(reportDefine, 0, rs, xNameFn, rowIdx, formulaContext);
					rowUniName = getCellText(dataCellOfXName);
					chartCell.setRowUniName(rowUniName);
					Object hrefObj = dataCellOfXName.getProperty("href");
					String href = hrefObj==null ? null : hrefObj.toString();
					if(!StringUtil.isNullOrBlank(href)){
						// For href "(true)RegularReport?id=1", if grep returns the bracketed
						// "(true)", the prefix is stripped, leaving "RegularReport?id=1". Any
						// other bracketed prefix at the start, such as "(false)", empties the
						// href, and then no drill link is set.
						String welcome = StringUtil.grep(href, "[(（].*[)）]");
						if(!StringUtil.isNullOrBlank(welcome)){
							if(href.startsWith(welcome)){
								String showWel = welcome.substring(1, welcome.length()-1);
								if("true".equalsIgnoreCase(showWel.trim())){
									href = href.replace(welcome, "");
								}else{
									href = "";
								}
							}
						}
						chartCell.setUserData("href", href);
						// The plain href is stored first. The drill variant rewrites the first
						// recognised endpoint, so "RegularReport?id=1" becomes
						// "Op/chartData?id=1".
						if(href.indexOf("RegularReport?") >= 0){
							href = href.replace("RegularReport?", "Op/chartData?");
						}
						else if(href.indexOf("Chart?") >= 0){
							href = href.replace("Chart?", "Op/chartData?");
						}
						if(!StringUtil.isNullOrBlank(href)){
							chartCell.setUserData("dashboardDrillhref" , href);	
						}
					}
				}
				chartCell.setUserData("type", type);
				Object dataCellValue = CellFetcher.getCell(rs, reportDefine.getSections().get(0).convertCellColumnIdx(cellFn), rowIdx , formulaContext).getValue();
				Number numData = NumberUtil.parseNumber(dataCellValue);
				// The first fragment is the main value and later ones are extra values keyed by
				// position. For "B|C|D", B is the value, C is stored under "1" and D under "2".
				if(i == 0){
					chartCell.setValue(numData.doubleValue());
				}else{
					chartCell.putExtValue(Integer.toString(i) , numData.doubleValue());
				}
				
				StringBuilder pvs = new StringBuilder();
				// The spec "id=B|kind=x" becomes "id=<formatted value of column B in this
				// row>,kind=x". Only a single letter is looked up as a column, other values are
				// copied as written, and pairs without "=" are skipped. An empty spec leaves
				// contextParams unset.
				String[] paramValues = contextParams.split("\\|");
				if(paramValues.length>0){
					for(String pv : paramValues){
						String[] arr = pv.split("=");
						if(arr.length>1){
							String dataOrPvName = arr[1].trim();
							pvs.append(arr[0].trim()).append("=");
							if(dataOrPvName.length() == 1 && dataOrPvName.matches("[a-zA-Z]")){
								DataCell dataCell = CellFetcher.getCellByExcelCol(
										reportDefine, 0, rs, dataOrPvName, 
										rowIdx, formulaContext);
								pvs.append(dataCell.getFormatedValue());								
							}else{
								pvs.append(dataOrPvName);
							}
							pvs.append(",");
						}
						
					}
					if(pvs.length()>0){
						// Removes the trailing comma left by the last pair.
						pvs.setLength(pvs.length()-1);
						chartCell.setUserData("contextParams", pvs.toString());
					}
				}
				
				
				
			}else if(cellFn.matches("[0-9]+")){
				if(!StringUtil.isNullOrBlank(xNameFn)){
				}
				chartCell.setUserData("type", type);
				// The number comes from the data cell at the given data column and the row
				// converted from the digit fragment.
				Object dataCellValue = rs.getDataCell(rowIdx, reportDefine.getSections().get(0).convertCellRowIdx(cellFn)).getValue();
				Number numData = NumberUtil.parseNumber(dataCellValue);
				if(i == 0){
					chartCell.setValue(numData.doubleValue());
				}else{
					chartCell.putExtValue(Integer.toString(i) , numData.doubleValue());
				}
			}else{
				// A fragment mixing letters and digits cannot reach here via buildMvDataCells,
				// which rejects such specs first.
				throw new BicenterException("数据序列所在列或行 定义错误！");
			}
			
			
			i++;
		}
		
		return chartCell;
	}
	
	
	private boolean isNumericList(List<String> cellFns ){
		// An empty list passes this check, because the loop body never runs.
		for( String cellFn : cellFns ){
			if(!cellFn.matches("[0-9]+")){
				return false;
			}
		}
		return true;
	}
	
	
	private boolean isAlphaList(List<String> cellFns ){
		// An empty list also counts as alphabetic. Because isAlphaList is tested first in
		// buildMvDataCells, an empty spec such as "|" takes the row path and yields cells without
		// values.
		for( String cellFn : cellFns ){
			if(!cellFn.matches("[a-zA-Z]+")){
				return false;
			}
		}
		return true;
	}
	
	
	/**读取一列或一行中多个单元格或指定的单元格数据
	 * @param reportDefine
	 * @param rs
	 * @param yName
	 * @param type
	 * @param cellFn
	 * @param xNameFn
	 * @param contextParams
	 * @param formulaContext
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<MvDataCell> buildMvDataCells( ReportDefine reportDefine,
											ReportResultSet rs,
											String yName, 
											String type, 
											String cellFn,
											String xNameFn,
											String contextParams,
											IContext formulaContext){

		List<MvDataCell> chartDatas = new LinkedList<MvDataCell>(); 
		List<String> cellFns = new LinkedList<String>(); 
		
		// "|" joins several cells into one multi-valued point, while "," in readDatas separates
		// whole series.
		for( String cellFnFrag : cellFn.split("\\|") ){
			cellFnFrag = cellFnFrag.trim();
			if(!StringUtil.isNullOrBlank(cellFnFrag)){
				cellFns.add(cellFnFrag);
			}
		}
		

		// An all-letter spec yields one point per data row, an all-digit spec yields one point per
		// data column, and any mix throws.
		if(isAlphaList(cellFns)){
			for(int rowIdx=0; rowIdx<rs.getDataRowCount(); rowIdx++){
				MvDataCell chartDataCell = buildMvDataCell(reportDefine, rs, yName, type, cellFns, rowIdx, xNameFn, contextParams, formulaContext);
				chartDatas.add(chartDataCell);
			}
		}else if(isNumericList(cellFns)){
			for(int colIdx=0; colIdx<rs.getDataColCount(); colIdx++){
				MvDataCell chartDataCell = buildMvDataCell(reportDefine, rs, yName, type, cellFns, colIdx, xNameFn, contextParams, formulaContext);
				chartDatas.add(chartDataCell);
			}
		}else{
			throw new BicenterException("数据序列所在列或行 定义错误！");
		}
		
		return chartDatas;
	}
	
	
	
	/**读单元格的显示文本：表头单元格取标题，数据单元格取格式化后的值
	 * @param cell
	 * @return
	 */
	private String getCellText(Object cell){
		// A null or unrecognised cell gives "", because instanceof is false for null.
		if(cell instanceof HeaderCell){
			return ((HeaderCell)cell).getCaption();
		}else if(cell instanceof DataCell){
			return ((DataCell)cell).getFormatedValue();
		}
		return "";
	}
	
	
	
	private String getReportId(ReportBase reportBase){
		
		// The title is used only for non-ReportDefine reports. For a ReportDefine, backslashes in
		// the definition file id are turned into slashes, so "dir\rep" becomes "dir/rep".
		String reportId = reportBase.getTitle();
		if(reportBase instanceof ReportDefine){
			reportId = ((ReportDefine)reportBase).getDefFileId().replace("\\", "/");
		}
		
		return reportId;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String , String> getLocatorParams(IContext context) {
		// Unchecked cast of the "locatorParams" context attribute.
		return (Map<String , String>) context.getAttribute("locatorParams");
	}	
}
