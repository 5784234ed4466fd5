/*
 * Renders every chart of a free-form report as an HTML page fragment. It reads each chart's series
 * data through the inherited readDatas. It then converts that data to JSON with genDataObject and
 * emits one div per chart plus one script block. The script stores each chart's JSON in
 * chartDatas, defines a getter per chart, and defines showCharts, which embeds the Flash chart
 * player into each div. genInitHtmlStr is static and builds only empty divs named after the
 * charts.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.ReportBase;
import com.dc.bicenter.frontend.web.chart.model.style.ColorPicker;
import com.dc.bicenter.frontend.web.chart.model.style.ColorSeriesModel;
import com.dc.bicenter.frontend.web.html.HtmlContent;
import com.dc.bicenter.frontend.web.html.HtmlDiv;
import com.dc.bicenter.util.JsonUtil;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ReportChartRender extends ReportChartRenderBase {

	/**
	 * Number pattern with grouping and two fixed decimals; for example 1234.5 formats as
	 * "1,234.50".
	 */
	private DecimalFormat numberFormat = new DecimalFormat("#,##0.00");

	private final String swfFileName = "myopenflash.swf";

	/**
	 * Overwritten by getColorSeriesModel on every genDataObject call, so after render it holds the
	 * model of the last chart processed.
	 */
	private ColorSeriesModel colorSeriesModel;
	
	
	/**
	 * Returns the div markup followed by the script as one String, so callers must bind T to
	 * String. Any failure is wrapped in a BicenterException with an empty message.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T render(ReportBase reportBase , IContext context) {
		
		try {

			ReportDefine reportDefine = (ReportDefine) reportBase;

			FreeReportResultSetManager resultSetMan = getReportResultMan(reportDefine, context);

			Map<String , List[]> datas = readDatas(reportDefine,context).getValue();
			
			
			StringBuilder result = new StringBuilder();
			StringBuilder scriptBuf = new StringBuilder();
			scriptBuf.append("<script type='text/javascript'>\r\n");
			scriptBuf.append("var chartDatas = new Object();\r\n");
			StringBuilder showFn = new StringBuilder();
			showFn.append("function showCharts(){\r\n");
			int i = 0;
			// Iterates the HashMap returned by readDatas, so the order of the divs, and which
			// chart gets which index, follows hash order rather than definition order.
			for (String chartName : datas.keySet()) {
				// Ids are positional (chart0, chart1, ...) and never the chart name; the same id
				// ties together the div, its chartDatas entry and its getter function.
				String chartDivId = genChartId(i++);
				HtmlDiv div = new HtmlDiv();
				HtmlContent c = new HtmlContent();
				// Placeholder content that stays in the div until swfobject.embedSWF replaces the
				// element with the Flash object.
				c.setContent("安装");
				div.addHtmlElement(c);
				div.setAttribute("id", chartDivId);
				div.setAttribute("class", "swf");

				result.append(div.toString());
				scriptBuf.append(toChartDataScript(chartDivId, genDataObject(reportDefine, chartName, datas.get(chartName),context)));
				// The "get-data" flash variable names the getter written by toChartDataScript; for
				// id chart0 it is getchart0Data. The player is sized at 100% width and 90% height.
				showFn.append(String.format("swfobject.embedSWF('swf/%s', '%s', '%s', '%s', '9.0.0' ,null,{\"get-data\":\"get%sData\"});\r\n", 
						swfFileName, chartDivId , "100%", "90%", chartDivId));
			}
			// showCharts is closed only after every chart's embed call has been added. It is
			// appended after the data definitions, but the returned markup only defines it and
			// never calls it.
			showFn.append("}\r\n");
			scriptBuf.append(showFn.toString());
			scriptBuf.append("</script>\r\n");

			return (T) (result.toString() + scriptBuf.toString());
		} catch (Exception e) {
			throw new BicenterException("" , e);
		}
	}	


	/**根据报表定义生成初始HTML代码
	 * @param reportBase
	 * @return
	 */
	public static String genInitHtmlStr(ReportBase reportBase) {

		try {

			ReportDefine reportDefine = (ReportDefine) reportBase;
			Map<String , ?> charts = reportDefine.getCharts();
			
			StringBuilder result = new StringBuilder();
			for (String chartName : charts.keySet()) {
				HtmlDiv div = new HtmlDiv();

				div.setAttribute("id", chartName);
				div.setAttribute("class", "swf");

				result.append(div.toString());
			}
			
			return result.toString();
		} catch (Exception e) {
			throw new BicenterException("" , e);
		}
	}
	

	/**配置完整的图表数据
	 * @param reportDefine
	 * @param chartName
	 * @param mvDatas
	 * @return
	 * @throws JSONException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject genDataObject(ReportDefine reportDefine, String chartName, List[] mvDatas, IContext context) throws JSONException, InstantiationException, IllegalAccessException {
		// The chart's colour-series property is wrapped in square brackets before lookup, so an
		// unset property becomes "[]". An unknown value falls back to the default model.
		ColorSeriesModel colorSeriesModel = getColorSeriesModel("[" + getChartProperty(reportDefine, chartName, "色系", "") + "]");
		String title = getChartProperty(reportDefine, chartName, "标题", "");
		Properties props = new Properties();
		props.put("xLengend", getChartProperty(reportDefine, chartName, "横坐标轴说明", ""));
		props.put("xLabelAngle", getChartProperty(reportDefine, chartName, "横坐标轴刻度标注旋转角", ""));
		props.put("yLengend", getChartProperty(reportDefine, chartName, "纵坐标轴说明", ""));
		// The generator is chosen from the shape of mvDatas. The title, the colour model and the
		// three axis properties, each empty when unset, are passed along with the data.
		return ChartDataGenerator.getGenerator(mvDatas).toJson(chartName, title, mvDatas, colorSeriesModel, props , context);
	}
	
	private String toChartDataScript(String chartDivId , JSONObject dataObj) {

		StringBuilder script = new StringBuilder();

		// For id chart0 this emits "chartDatas['chart0'] = {...};" followed by a function
		// getchart0Data that returns that entry re-serialised with JSON.stringify.
		script.append(String.format("chartDatas['%s'] = %s; \r\n", chartDivId, JsonUtil.toJson(dataObj)));
		script.append(String.format("function get%sData(){\r\n", chartDivId));
		script.append(String.format("return JSON.stringify(chartDatas['%s']);\r\n", chartDivId));
		script.append("}\r\n");
		return script.toString();
	}


	private ColorSeriesModel getColorSeriesModel(String colorSeriesText) {
		// A new ColorPicker instance is created for each lookup. A null result from getColorModel
		// triggers the default-model lookup, so this method never returns the null from the first
		// lookup.
		colorSeriesModel = ColorPicker.createInstance().getColorModel(colorSeriesText);
		if (colorSeriesModel == null) {
			colorSeriesModel = ColorPicker.createInstance().getDefaultColorModel();
		}
		return colorSeriesModel;
	}






	private String genChartId(int index) {
		return "chart" + index;
	}
	
	
	public static void main(String[] args) {
	}



}
