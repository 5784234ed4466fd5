/*
 * Builds pie-chart JSON for the chart generator base class. It produces one element object
 * carrying the chart type, the first category's name as the title, the color series and a tooltip
 * template, plus one value object per cell.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.web.chart.dataset.ChartCell;
import com.dc.bicenter.frontend.web.chart.dataset.MvDataCell;
import com.dc.bicenter.frontend.web.chart.model.style.ColorSeriesModel;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.List;

public class PieChartDataGenerator extends ChartDataGenerator {

	@Override
	protected JSONObject createElement(String valueStyle, List<MvDataCell> categoryMms, ColorSeriesModel colorSet) 
		throws JSONException {
		JSONObject element = new JSONObject();

		element.put("type", valueStyle);
		element.put("text", categoryMms.get(0).getColUniName());

		element.put("colours", genAllColors(colorSet));

		element.put("tip", "#label#<br>共   #total#   占   #percent#");

		return element;
	}

	@Override
	protected JSONObject genValueObj(ChartCell chartCell, String color) 
			throws JSONException {
		JSONObject valObj = new JSONObject();
		valObj.put("value", toLiteralNumber(chartCell.getValue().doubleValue()));
		if (!StringUtil.isNullOrBlank(chartCell.getRowUniName())) {
			// Labels show the row name and the value with thousands separators and two decimals,
			// so 1234.5 becomes "1,234.50"; a row with no name gets no label at all.
			DecimalFormat df = new DecimalFormat("#,##0.00");
			valObj.put("label", String.format("%s : %s", chartCell.getRowUniName(), 
					df.format(chartCell.getValue())));
		}

		return valObj;
	}
	
}
