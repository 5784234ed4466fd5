/*
 * Builds the JSON payload for a horizontal bar chart from series of multi-value cells. toJson
 * starts from the base data object and turns each non-empty series into an element whose values
 * come from genValueObj. It also tracks the value range across all series. The row names of the
 * first non-empty series become the vertical axis labels, reversed by createLabelsObj and numbered
 * from 1 by createYAxisObj. The value range becomes the horizontal axis.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.web.chart.dataset.ChartCell;
import com.dc.bicenter.frontend.web.chart.dataset.MvDataCell;
import com.dc.bicenter.frontend.web.chart.model.style.ColorSeriesModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class HBarChartDataGenerator extends ChartDataGenerator {

	
	/**
	 * 将数据集处理成json的数据。<br/>
	 * @throws JSONException 
	 */
	@Override
	@SuppressWarnings({ "deprecation", "unchecked" })
	public JSONObject toJson(String chartName, String title,
			List[] yData, ColorSeriesModel csm, Properties chartProp, IContext context) throws JSONException {
		JSONObject dataObj = this.createDataObject(chartName,
				title, csm, chartProp,context);

		JSONArray elementsList = new JSONArray();
		dataObj.put("elements", elementsList);
		
		// The ranges start at 0, so the horizontal axis always spans zero; for example, values 5
		// and 12 give 0..12.
		double maxXVal = 0; double minXVal = 0; double maxYVal = 0; double minYVal = 0;
		
		// 处理图例:
		JSONArray labels = null;
		for (List data : yData) {
			if(data.size()<=0)continue;
			// The chart type comes from the first cell's "type" user data and applies to every
			// cell in the series.
			String t = this.mapType(((MvDataCell)data.get(0)).getUserData("type"));
			//创建json数据项：
			JSONObject sObj = this.createElement(t,data,csm);
			JSONArray vaslues = new JSONArray();
			sObj.put("values", vaslues);
			labels = new JSONArray();
			for (Iterator iter1 = data.iterator(); iter1.hasNext();) {
				MvDataCell cell = (MvDataCell) iter1.next();
				Double sv = cell.getExtValue("1");
				if(cell.getValue()>maxXVal){
					maxXVal = cell.getValue();
				}
				if(cell.getValue()<minXVal){
					minXVal = cell.getValue();
				}
				if(sv!=null){
					if(sv>maxYVal){
						
						maxYVal = sv;
					}
					if(sv<minYVal){
						
						minYVal = sv;
					}
				}
				vaslues.put(this.genValueObj(cell,t));
				//如果有行唯一名称，添加到标签json中。
				if(cell.getRowUniName()!=null){
					labels.put(cell.getRowUniName());
				}
			}
			elementsList.put(sObj);
			//添加y轴标签数据。
			
			if(!dataObj.has("y_axis")){
				JSONObject yAxis = this.createYAxisObj(labels.length());
				dataObj.put("y_axis", yAxis);
				yAxis.put("labels", this.createLabelsObj(labels));
			}
			
			
		}
		
		dataObj.put("x_axis", this.genYaxisObj(minXVal, maxXVal));

		return dataObj;
	}
	@Override
	protected JSONObject genValueObj(ChartCell cell, String type) throws JSONException {
		type = type.toLowerCase();
		JSONObject sObj = new JSONObject();
		sObj.put("right", toLiteralNumber(cell.getValue().doubleValue()));
		
		// A tooltip is added only for named rows; for example, row East with value 1234.5 gives
		// "East : 1,234.50".
		if(!StringUtil.isNullOrBlank(cell.getRowUniName())){
			DecimalFormat format = new DecimalFormat("#,##0.00");
			sObj.put("tip", String.format("%s : %s",
					cell.getRowUniName(), format.format(cell.getValue())));
		}
		
		return sObj;
	}
	@Override
	protected JSONObject createLabelsObj(JSONArray labels) throws JSONException{
		JSONObject lObj = new JSONObject();
		if(labels.length()>0){
			JSONArray l = new JSONArray();
			// Copies the labels in reverse order; for example, A, B, C becomes C, B, A.
			for(int i=labels.length()-1;i>=0 ;i--){
				l.put(labels.get(i));
			}
			lObj.put("labels", l);
		}
		return lObj;
	}
	private JSONObject createYAxisObj(int length) throws JSONException {
		JSONObject yAxisObj = super.createXAxis(); 
		//按标签序号从1到标签数
		yAxisObj.put("offset", true);
		yAxisObj.put("min", 1);
		yAxisObj.put("max", length);
		return yAxisObj;
	}
}
