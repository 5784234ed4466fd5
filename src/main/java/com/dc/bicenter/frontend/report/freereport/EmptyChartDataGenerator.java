/*
 * Builds the JSON model of a chart that has no data: only a title, a background colour taken from
 * the colour series, and two axes with hidden labels, with an empty element list so nothing is
 * plotted.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.web.chart.model.style.ColorSeriesModel;
import com.dc.bicenter.frontend.web.html.HtmlUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Properties;

public class EmptyChartDataGenerator extends ChartDataGenerator{
    @Override
    public JSONObject toJson(String id, String title, List[] series, ColorSeriesModel colorSeries, Properties styles, IContext context) throws JSONException {
        JSONObject model = new JSONObject();
        JSONObject text = new JSONObject();
        model.put("title", text);
        model.put("bg_colour", HtmlUtil.toHtmlColor(colorSeries.getBackcolor()));
        text.put("text", title);
        // No elements are added, so the chart draws no data whatever series are passed in.
        model.put("elements", new JSONArray());
        model.put("y_axis", createHiddenAxis());
        model.put("x_axis", createHiddenAxis());
        return model;
    }

    /**
     * Each call returns a new axis object, so the x and y axes do not share one instance.
     */
    private JSONObject createHiddenAxis() throws JSONException {
        JSONObject axis   = new JSONObject();
        JSONObject labels = new JSONObject();
        labels.put("visible", false);
        axis.put("labels", labels);
        return axis;
    }
}
