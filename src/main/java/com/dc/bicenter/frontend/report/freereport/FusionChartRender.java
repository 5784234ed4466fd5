/*
 * Converts a report's result data, an array of MvDataCell lists with one list per series, into a
 * FusionCharts XML chart element. genDataObject reads the chart settings from the report
 * definition into a Properties bag and picks the swf file name from the cells' "type" user data.
 * buildChart then uses that name to choose the multi-series, single-series or scatter builder.
 * Each builder writes chart-level attributes and one set element per cell, with per-cell helpers
 * adding drill, link and context attributes. Scatter charts get their x-axis ticks from
 * genAxisGuideLine, which rounds the data range to a tidy end and step; render is not supported
 * and always throws.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.ReportBase;
import com.dc.bicenter.frontend.web.chart.dataset.MvDataCell;
import com.dc.bicenter.frontend.web.chart.model.style.ColorSeriesModel;
import com.dc.bicenter.util.NumberUtil;
import com.dc.bicenter.util.XmlUtil;
import org.json.JSONException;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import nu.xom.Element;

public class FusionChartRender extends ReportChartRenderBase {
	@Override
	public <T> T render(ReportBase reportBase, IContext context) {

		// Every call fails, so callers must go through genDataObject to get chart output.
		throw new BicenterException("not supported yet");
	}

	/**
	 * 将一个报表对象的数据结果集转成FusionChart中的数据格式。
	 * @throws JSONException
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	public Element genDataObject(ReportDefine reportDefine,String name,List[] yData,IContext context) throws JSONException, InstantiationException, IllegalAccessException {
		// Each read falls back to the given default when the report definition has no such chart
		// property.
		String title = getChartProperty(reportDefine, name, "标题", "");
		String xLabel = getChartProperty(reportDefine, name, "横坐标轴说明", "");
		String yLabel = getChartProperty(reportDefine, name, "纵坐标轴说明", "");
		ColorSeriesModel csm = null;

		Properties prop = new Properties();
		// The lower-cased swf name is kept in the bag for applyChartStyle, and buildChart computes
		// the same name again to choose a builder.
		prop.setProperty("_swfUrl", getChartUrl(yData, false).toLowerCase());
		String color = getChartProperty(reportDefine, name, "色系", "");
		// The color scheme name selects a comma-separated setting whose first entry is the
		// background and whose remainder is the palette. For example, "#FFFFFF,#FF0000,#00FF00"
		// gives bgColor FFFFFF and colors FF0000,00FF00, and with a single entry indexOf is -1, so
		// that one color is used for both.
		String colorValue = DomainSettingManager.getSetting(null, String.format("%s.color", color.trim()));
		if (!StringUtil.isNullOrBlank(colorValue)) {
			String colorArr[]=colorValue.split(",");
			if(colorArr.length >0){
				prop.setProperty("colors", colorValue.substring(colorValue.indexOf(",")+1).trim().replace("#",""));
				prop.setProperty("bgColor", colorArr[0].trim().replace("#", ""));
			}
		}
		
		// Defaults are 2 decimals, no auto scaling ("0"), values shown ("是", yes) and legend at
		// the bottom ("下").
		String dataUnit = getChartProperty(reportDefine,name,"数据单位","");
		String decimal = getChartProperty(reportDefine,name,"数据精度","2");
		String autoScale = getChartProperty(reportDefine,name,"自动进位","0");
		String showValues = getChartProperty(reportDefine,name,"图上是否显示数据原始值","是");
		String legendPos = getChartProperty(reportDefine,name,"图例位置","下");
		
		prop.setProperty("dataUnit", dataUnit);
		prop.setProperty("decimal", decimal);
		prop.setProperty("autoScale", autoScale);
		prop.setProperty("showValues", showValues);
		prop.setProperty("legendPos", legendPos);
		
		// Expressions in the title are resolved against the ParametersHolder stored under the
		// "globleParams" context attribute.
		title = ExpressionString.parse(title).getText((ParametersHolder) context.getAttribute("globleParams"));
		
		
		ChartDataGenerator.getGenerator(yData);
		
		return buildChart(name,title,yData,xLabel,yLabel,csm,prop,context);
	}
	

	/**
	 * Dispatches on the lower-cased swf name. Names starting with "ms" or "stack" (column, line,
	 * bar, area, stacked) go multi-series; pie, funnel, pareto and pyramid go single-series;
	 * scatter has its own builder. Every name getSwfName returns matches one of these branches.
	 */
	private Element buildChart(String chartName, String title,
			List[] yData, String xLabel, String yLabel, ColorSeriesModel csm,
			Properties chartProp, IContext context) {
		String fileName = getChartUrl(yData, false).toLowerCase();
		Element o;
		if (fileName.startsWith("ms") || fileName.startsWith("stack")) {
			o = buildMultiSeriesChart(chartName, title, yData, xLabel,
					yLabel, csm, chartProp, context);
		} else if (fileName.startsWith("pie") || fileName.startsWith("area") || fileName.startsWith("funnel") 
				|| fileName.startsWith("pareto") || fileName.startsWith("pyramid")) {
			o = buildSingleSeriesChart(chartName, title, yData, xLabel,
					yLabel, csm, chartProp, context);
		} else if(fileName.startsWith("scatter")){
			o = buildScatterChart(chartName, title, yData, xLabel,
					yLabel, csm, chartProp, context);
		}else{
			throw new BicenterException("不支持此类图形！");
		}
		return o;
	}

	/**
	 * Adds bgColor and paletteColors only when the bag holds non-blank values, so without a
	 * configured scheme those attributes are absent.
	 */
	private void applyColors(Element chartObj, Properties chartProp) {
		// Color.
		String bgColor = chartProp.getProperty("bgColor");
		String colors = chartProp.getProperty("colors");
		
		if (!StringUtil.isNullOrBlank(bgColor)) {
			XmlUtil.addAttr(chartObj, "bgColor", bgColor);
		}
		if (!StringUtil.isNullOrBlank(colors)) {
			XmlUtil.addAttr(chartObj, "paletteColors", colors);
		}
	}

	/**
	 * Writes one dataset per list and one point per cell, taking x from getValue and y from the
	 * ext value keyed "1". An empty list yields a dataset with no seriesName and no points.
	 */
	private Element buildScatterChart(String chartName, String title,
			List[] yData, String xLabel, String yLabel, ColorSeriesModel csm,
			Properties chartProp, IContext context) {
		int seriesSize = 0;
		int pCount = 0;
		Element chartObj = new Element("chart");
	
		XmlUtil.addAttr(chartObj, "caption", title);
		XmlUtil.addAttr(chartObj, "showValues", "0");
		XmlUtil.addAttr(chartObj, "showLegend", "1");
		XmlUtil.addAttr(chartObj, "xAxisName", xLabel);
		XmlUtil.addAttr(chartObj, "yAxisName", yLabel);
		applyColors(chartObj, chartProp);

		// 处理图例:
		Element ctgs = new Element("categories");
	
		chartObj.appendChild(ctgs);
		// The extremes start inverted so the first x value replaces both. If no cell exists at all
		// they stay inverted, genAxisGuideLine takes its fallback branch, and a single tick at 0.0
		// is produced.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (List data : yData) {
			Element datasetObj = new Element("dataset");
		
			XmlUtil.addAttr(datasetObj, "anchorRadius","4");
			chartObj.appendChild(datasetObj);
			boolean firstCellProcessed = false;
			
			for (Iterator iter1 = data.iterator(); iter1.hasNext();) {
				MvDataCell cell = (MvDataCell) iter1.next();
				if (!firstCellProcessed) {
					
					XmlUtil.addAttr(datasetObj, "seriesName",cell.getColUniName());
					firstCellProcessed = true;
				}
				Element setObj = new Element("set");
			
				XmlUtil.addAttr(setObj, "x", Double.toString(cell.getValue().doubleValue()));
				XmlUtil.addAttr(setObj, "y", Double.toString(cell.getExtValue("1").doubleValue()));
				applyDrillParam(setObj, cell);
				// 处理超链接:
				applyHrefLink(setObj, cell);
				applyContextParams(setObj, cell);
				// Only x values feed the range, because the categories built below are x-axis
				// ticks.
				if(min>cell.getValue()){
					min = cell.getValue();
				}
				if(max<cell.getValue()){
					max = cell.getValue();
				}
				datasetObj.appendChild(setObj);
				
			}
		}
		AxisRange axisRange = genAxisGuideLine(min,max);
		int n=0;
		// n counts emitted ticks, and the break after it exceeds max1 caps the output at 101
		// categories. The table in genAxisGuideLine normally yields 5 to 7 ticks, for example 0 to
		// 0.2 in steps of 0.05.
		int max1 = 100;
		// 最多生成max1+1条刻度线
		for(BigDecimal i=axisRange.start;i.compareTo(axisRange.end)<=0; i = i.add(axisRange.step)){
			
            Element category=new Element("category");
			
			XmlUtil.addAttr(category, "label",i.toPlainString());
			// Label and x position are the same tick value, and each tick draws a vertical guide
			// line.
			XmlUtil.addAttr(category, "x",i.toPlainString());
			XmlUtil.addAttr(category, "showVerticalLine","1");
			ctgs.appendChild(category);
			if(++n>max1){
				break;
			}
        }

		return chartObj;
	}
	
	/**
	 * Uses only yData[0], so at least one list is required and later lists are ignored. Each cell
	 * becomes a set whose value is the cell value and whose label is its row name.
	 */
	private Element buildSingleSeriesChart(String chartName, String title,
			List[] yData, String xLabel, String yLabel, ColorSeriesModel csm,
			Properties chartProp, IContext context) {
		
		// 创建chart标签:	
		Element chartObj = new Element("chart");
		
		XmlUtil.addAttr(chartObj, "caption", title);
		applyChartStyle(chartObj,chartProp);

		for (Iterator iter1 = yData[0].iterator(); iter1.hasNext();) {
			MvDataCell cell = (MvDataCell) iter1.next();
			Element setObj = new Element("set");
		
			XmlUtil.addAttr(setObj, "value", Double.toString(cell.getValue().doubleValue()));
			XmlUtil.addAttr(setObj, "label",cell.getRowUniName());
			applyDrillParam(setObj, cell);	
			// 处理超链接:
			applyHrefLink(setObj, cell);
			applyContextParams(setObj, cell);

			
			chartObj.appendChild(setObj);
			
		}
		
		return chartObj;
	}
	
	/**
	 * 生成多根柱子的chart
	 */
	private Element buildMultiSeriesChart(String chartName, String title,
			List[] yData, String xLabel, String yLabel, ColorSeriesModel csm,
			Properties chartProp, IContext context) {
		
		// seriesSize counts processed lists, so categories are taken from the first list only.
		// Later datasets pair their sets with those categories by position.
		int seriesSize = 0;
		boolean hasCategories = false;
		int pCount = 0;
		// 创建chart标签:
		Element chartObj = new Element("chart");
	
		XmlUtil.addAttr(chartObj, "caption", title);
		XmlUtil.addAttr(chartObj, "caption", title);
		XmlUtil.addAttr(chartObj, "xAxisName", xLabel);
		XmlUtil.addAttr(chartObj, "yAxisName", yLabel);
		applyChartStyle(chartObj,chartProp);

		// 处理图例:
		Element ctgs = new Element("categories");
		if (!hasCategories) {
			chartObj.appendChild(ctgs);
		}
		for (List data : yData) {
			Element datasetObj = new Element("dataset");
			// 数据组
			chartObj.appendChild(datasetObj);
			boolean firstCellProcessed = false;
			
			for (Iterator iter1 = data.iterator(); iter1.hasNext();) {
				MvDataCell cell = (MvDataCell) iter1.next();
				if (!firstCellProcessed) {
					
					// The series name comes from the first cell. An empty first list still
					// increments seriesSize, so no categories get built.
					XmlUtil.addAttr(datasetObj, "seriesName",cell.getColUniName());
					firstCellProcessed = true;
				}
				// For example, first-list rows A, B, C give three categories, and a second list's
				// three values are plotted against A, B, C in that order.
				if (seriesSize == 0 && !hasCategories) {
					Element category = new Element("category");
					
					XmlUtil.addAttr(category, "label",cell.getRowUniName());
					ctgs.appendChild(category);
				}
				Element setObj = new Element("set");
				
				XmlUtil.addAttr(setObj, "value", Double.toString(cell.getValue().doubleValue()));
				applyDrillParam(setObj, cell);
				// 处理超链接:
				applyHrefLink(setObj, cell);
				applyContextParams(setObj, cell);

				
				datasetObj.appendChild(setObj);
				
			}
			seriesSize++;
		}
		
		return chartObj;
	}

	/**
	 * 设置图形的通用属性，包括基本文字的大小，数据单位、精度、进位、图例等。
	 * 
	 * @param chartObj
	 * @param chartProp
	 */
	private void applyChartStyle(Element chartObj, Properties chartProp) {

		// Fixed font and axis-name sizing applies to every chart that goes through this style
		// step.
		String fontSize = "12";
		XmlUtil.addAttr(chartObj, "baseFont", "Tahoma");
		XmlUtil.addAttr(chartObj, "baseFontSize", fontSize);
		XmlUtil.addAttr(chartObj, "outCnvBaseFont", "Tahoma");
		XmlUtil.addAttr(chartObj, "outCnvBaseFontSize", fontSize);
		
		XmlUtil.addAttr(chartObj, "rotateYAxisName", "0");
		XmlUtil.addAttr(chartObj, "yAxisNameWidth", "20");
		XmlUtil.addAttr(chartObj, "PYAxisNameWidth", "20");
		XmlUtil.addAttr(chartObj, "SYAxisNameWidth", "20");
		
		
		XmlUtil.addAttr(chartObj, "_swfUrl", chartProp.getProperty("_swfUrl"));
		// This step needs the dataUnit and autoScale properties to be present, which genDataObject
		// always sets. A non-blank unit is shown as the subcaption.
		if(!StringUtil.isNullOrBlank(((String)chartProp.get("dataUnit")).trim())){
			XmlUtil.addAttr(chartObj, "subcaption", (String)chartProp.get("dataUnit"));
		}
		String decimal = (String)chartProp.get("decimal");
		// A non-numeric precision setting falls back to 2 decimals, and forcedecimals pads values
		// to that count.
		if(!NumberUtil.isNumber(decimal)){
			decimal = "2";
		}
		XmlUtil.addAttr(chartObj, "decimals", decimal);
		XmlUtil.addAttr(chartObj, "forcedecimals", "1");
		
		String autoScale = (String)chartProp.get("autoScale");
		if(StringUtil.isNullOrBlank(autoScale.trim())){
			autoScale = "0";
		}
		// "0", or blank, turns number scaling off. Any other value is read as "values|units" after
		// full-width commas are turned into ASCII ones, for example "1000，1000|K,M" becomes scale
		// values 1000,1000 with units K,M. A value without "|" writes nothing.
		if("0".equalsIgnoreCase(autoScale)){
			XmlUtil.addAttr(chartObj, "formatNumberScale", "0");
		}else{
			autoScale = autoScale.replaceAll("[，]", ",");
			String vs[] = autoScale.split("[|]");
			if(vs.length>1){
				XmlUtil.addAttr(chartObj, "numberscalevalue", vs[0]);
				XmlUtil.addAttr(chartObj, "numberscaleunit", vs[1]);
			}
		}
		
		// Only the exact value "是" shows values; anything else hides them.
		if("是".equals(chartProp.get("showValues"))){
			XmlUtil.addAttr(chartObj, "showValues", "1");
		}else{
			XmlUtil.addAttr(chartObj, "showValues", "0");
		}
		
		Object legendPos = chartProp.get("legendPos");
		// "无" hides the legend and "右" moves it to the right. Any other value, including the
		// default "下", shows it without a position attribute.
		if("无".equals(legendPos)){
			XmlUtil.addAttr(chartObj, "showLegend", "0");
		}else{
			XmlUtil.addAttr(chartObj, "showLegend", "1");
			if("右".equals(legendPos)){
				XmlUtil.addAttr(chartObj, "legendPosition", "RIGHT");
			}
		}
		

		applyColors(chartObj,chartProp);
	}

	

	/**
	 * 如果数据单元中包含联动字段，则将他们写到元素属性中以供前台处理联动。
	 * 
	 * @param setObj
	 * @param dataCell
	 */
	private void applyContextParams(Element setObj, MvDataCell dataCell) {
		// Copies the cell's "contextParams" user data verbatim into an attribute of the same name
		// when it is non-blank.
		if(!StringUtil.isNullOrBlank(dataCell.getUserData("contextParams"))){
			XmlUtil.addAttr(setObj, "contextParams", dataCell.getUserData("contextParams"));
		}
		
	}

	/**
	 * 如果数据单元中包含下钻字段，则将他们写到元素属性中以供前台处理下钻。
	 * 
	 * @param setObj
	 * @param dataCell
	 */
	private void applyDrillParam(Element setObj, MvDataCell dataCell) {
		// The drill target stored under "dashboardDrillhref" is exposed to the page as the "para"
		// attribute.
		if(!StringUtil.isNullOrBlank(dataCell.getUserData("dashboardDrillhref"))){
			XmlUtil.addAttr(setObj, "para", dataCell.getUserData("dashboardDrillhref"));
			
		}
		
	}

	/**
	 * 如果数据单元中包含超链接，则生成跳转链接。
	 * 
	 * @param setObj
	 * @param dataCell
	 */
	@SuppressWarnings("deprecation")
	private void applyHrefLink(Element setObj, MvDataCell dataCell) {
		String value=dataCell.getUserData("href");
		// The href is passed through StringUtil.URLEncode and then placed inside the single-quoted
		// argument of a jumpFromChart JavaScript call.
		if(!StringUtil.isNullOrBlank(value)){
			XmlUtil.addAttr(setObj, "link",
					String.format("JavaScript:jumpFromChart('%s');", StringUtil.URLEncode(value)));
		}
		
	}

	/**
	 * 根据最后一个非空数据集的类型确定文件名，默认为MSColumn2D.swf（3D时为MSColumn3D.swf）。
	 */
	public static String getChartUrl(List[] yData,boolean is3D) {
		// An empty type means all-empty data falls to getSwfName's default column chart.
		String tp="";
		for(List data : yData){
			// Later non-empty lists overwrite tp, so the first cell of the last non-empty list
			// decides the chart type.
			if(data.size()>0){
				tp = ((MvDataCell)data.get(0)).getUserData("type");
			}
		}

		return getSwfName(tp,is3D);
	}
	/**
	 * 根据类型确定文件名
	 * 默认为MSColumn2D.swf（3D时为MSColumn3D.swf）
	 */
	private static String getSwfName(String tp,boolean is3D){
		String file = "MSColumn3D.swf";
		file = is3D?"MSColumn3D.swf":"MSColumn2D.swf";
		// The first matching keyword wins, so a type containing both "线" and "面积" maps to a line
		// chart. Line, area, scatter, pyramid and funnel ignore is3D.
		if(tp.indexOf("线")>=0){
			file =  is3D?"MSLine.swf":"MSLine.swf";
		}else if(tp.indexOf("饼")>=0){
			file =  is3D?"Pie3D.swf":"Pie2D.swf";
		}else if(tp.indexOf("散点")>=0){
			file = "Scatter.swf";
		}else if(tp.indexOf("条")>=0){
			file = is3D?"MSBar3D.swf":"MSBar2D.swf";
		}else if(tp.indexOf("面积")>=0){
			file =  is3D?"MSArea.swf":"MSArea.swf";
		}else if(tp.indexOf("金字")>=0){
			file = "Pyramid.swf";
		}else if(tp.indexOf("漏斗")>=0){
			file = "Funnel.swf";
		}else if(tp.indexOf("堆")>=0){
			file =  is3D?"StackedColumn3D.swf":"StackedColumn2D.swf";
		}else if(tp.indexOf("累积")>=0){
			file =  is3D?"Pareto3D.swf":"Pareto2D.swf";
		
		}
		return file;
	}
	
	protected AxisRange genAxisGuideLine(double min, double max){
		Double start = 0.0;
		Double end = 0.0;
		//刻度间隔
		Double unit = 1.0;
		AxisRange rt = new AxisRange();
		// The branch is chosen by the sign of the data, and each one-signed branch scales the
		// largest magnitude to a mantissa, picks an end and step from the table, then scales back.
		// For example, max 37 gives mantissa about 0.37 and scale 100, so the end is 40 and the
		// step 10, up to double rounding; max 0.037 gives mantissa 0.37 with scale 10 dividing, so
		// the end is 0.04 and the step 0.01.
		if(max>0 && min>=0){
			ScaledValue iv = scaleToUnit(max);
			if(iv.mantissa<0.2){
				end = 0.2;unit = 0.05;
			}else if(iv.mantissa<0.4){
				end = 0.4;unit = 0.1;
			}else if(iv.mantissa<0.5){
				end = 0.5;unit = 0.1;
			}else if(iv.mantissa<0.6){
				end = 0.6;unit = 0.1;
			}else if(iv.mantissa<0.8){
				end = 0.8;unit = 0.2;
			}else{
				end = 1.0;unit = 0.2;
			}
			// scaleUp means the value was divided down, so the table figures are multiplied back;
			// otherwise they are divided.
			rt.end = iv.scaleUp?toLiteralNumber(end * iv.scale):
				toLiteralNumber(end / iv.scale);
			rt.start = BigDecimal.ZERO;
			rt.step = iv.scaleUp?toLiteralNumber(unit * iv.scale)
					:toLiteralNumber(unit / iv.scale);
			
			
		}else if(max<=0 && min<0){
			// The all-non-positive case mirrors the positive one on -min, running from a negative
			// start up to 0; its top bucket uses a step of 0.5.
			ScaledValue iv = scaleToUnit(-min);
			if(iv.mantissa<0.2){
				start = -0.2;unit = 0.05;
			}else if(iv.mantissa<0.4){
				start = -0.4;unit = 0.1;
			}else if(iv.mantissa<0.5){
				start = -0.5;unit = 0.1;
			}else if(iv.mantissa<0.6){
				start = -0.6;unit = 0.1;
			}else if(iv.mantissa<0.8){
				start = -0.8;unit = 0.2;
			}else{
				start = -1.0;unit = 0.5;
			}
			rt.start = iv.scaleUp?toLiteralNumber(start*iv.scale)
					:toLiteralNumber(start/iv.scale);
			rt.end = BigDecimal.ZERO;
			rt.step = iv.scaleUp?toLiteralNumber(unit * iv.scale)
					:toLiteralNumber(unit / iv.scale);
		}else{
			// Ranges that cross zero, or are both exactly 0, fall here and get start 0, end 0 and
			// step 1, which is one tick.
			rt.start = toLiteralNumber(start);
			rt.end = toLiteralNumber(end);
			rt.step = toLiteralNumber(unit);
		}
		
		
		return rt;
	}
	protected BigDecimal toLiteralNumber(double d){
		// BigDecimal.valueOf goes through Double.toString, so 0.05 stays 0.05 instead of its long
		// binary expansion, which keeps tick labels short.
		return BigDecimal.valueOf(d);
	}
	//得到一个数的底数（0.1到1之间）和数量级
	private ScaledValue scaleToUnit(double val){
		// The input must be positive, which both callers guarantee, because 0 would never leave
		// the multiply loop. Values above 1 are divided down to the range (0.1, 1], values below
		// 0.1 are multiplied up to [0.1, 1), and anything in between is returned as is with scale
		// 1.
		double scale = 1.0;
		if(val>1){
			while(val>1){
				val = val/10;
				scale*=10;
			}
			return new ScaledValue(val,scale,true);
		}else if(val<0.1){
			while(val<0.1){
				val = val*10;
				scale*=10;
			}
			return new ScaledValue(val, scale, false);
		}
		return new ScaledValue(val,1.0,true); 
	}
	/**
	 * Holds the result of scaleToUnit: a mantissa between 0.1 and 1, a power-of-ten scale, and
	 * whether the original equals mantissa times scale (true) or mantissa divided by scale
	 * (false).
	 */
	private class ScaledValue{
		double mantissa;
		//数量级
		double scale;
		boolean scaleUp;
		public ScaledValue (double mantissa,double scale,boolean scaleUp){
			this.mantissa = mantissa;
			this.scale = scale;
			this.scaleUp = scaleUp;
		}
		
	}
	//x轴数据对象
	private class AxisRange{
		/**
		 * Start and end are both inclusive tick bounds, and every branch of genAxisGuideLine sets
		 * a positive step.
		 */
		BigDecimal start;
		BigDecimal end;
		BigDecimal step;
	}
}
