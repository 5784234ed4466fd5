/*
 * Requests the sample report that has charts and checks the generated chart data against the
 * per-branch balance totals. The op=chart page embeds chart JSON in script assignments, and the
 * chart-data requests return one XML string per chart, keyed by chart id. A report without charts
 * must yield neither markup nor data.
 */
package com.dc.bicenter.frontend.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * 图形：sample-chart.xlsx 的“图形定义”有余额柱图和余额饼图，数据为各机构余额合计（001 224,826.75；002 39,777.80；003 10,035.60）
 */
public class ChartTest extends WebTestBase {
	private static final String CHART = "type=sample-chart.xlsx";
	/**
	 * Expected totals in branch order 001, 002, 003; the assertions assume that the charts list
	 * the branches in this same order.
	 */
	private static final double[] BALANCES = { 224826.75, 39777.8, 10035.6 };
	private static final String[] BRANCHES = { "总行营业部", "城东支行", "城西支行" };

	/** op=chart 的数据脚本中按标题找出一个图形的 Open Flash Chart 数据 */
	private static JSONObject chartJson(String html, String title) {
		// Scans every chartDatas['chart...'] assignment. The JSON lies between the "= " after the
		// key and the next "; " followed by CRLF, so any change to the page's script layout breaks
		// this parse.
		for (int i = html.indexOf("chartDatas['chart"); i >= 0; i = html.indexOf("chartDatas['chart", i + 1)) {
			int start = html.indexOf("= ", i) + 2;
			JSONObject data = new JSONObject(html.substring(start, html.indexOf("; \r\n", start)));
			if (title.equals(data.getJSONObject("title").getString("text")))
				return data;
		}
		// Reaching this point means no chart had that title text.
		throw new AssertionError("没有图形：" + title);
	}

	@Test
	public void barChartHoldsOneValuePerDataRow() throws Exception {
		String html = get("RegularReport?" + CHART + "&op=chart");
		// There is one swf placeholder for each defined chart, two in this template.
		assertEquals(2, count(html, "class='swf'"));
		assertTrue(html.contains("function showCharts()"));
		JSONObject bar = chartJson(html, "各机构余额合计");
		JSONObject element = bar.getJSONArray("elements").getJSONObject(0);
		assertEquals("bar", element.getString("type"));
		assertEquals("余额合计", element.getString("text"));
		JSONArray values = element.getJSONArray("values");
		assertEquals(3, values.length());
		for (int i = 0; i < 3; i++) {
			assertEquals(BALANCES[i], values.getJSONObject(i).getDouble("top"), 0.001);
			assertEquals(BRANCHES[i], bar.getJSONObject("x_axis").getJSONObject("labels").getJSONArray("labels").getString(i));
		}
		assertEquals("元", bar.getJSONObject("y_legend").getString("text"));
		// 色系“蓝绿”来自设置 蓝绿.color 的背景色
		assertEquals("#f8f8ff", bar.getString("bg_colour"));
		// The y axis maximum sits well above the largest total of 224,826.75, so this exact value
		// pins the axis scaling the chart code applies.
		assertEquals(400000, bar.getJSONObject("y_axis").getInt("max"));
	}

	@Test
	public void pieChartValuesAndLabels() throws Exception {
		JSONObject pie = chartJson(get("RegularReport?" + CHART + "&op=chart"), "各机构余额占比");
		JSONObject element = pie.getJSONArray("elements").getJSONObject(0);
		assertEquals("pie", element.getString("type"));
		assertEquals(3, element.getJSONArray("colours").length());
		JSONArray values = element.getJSONArray("values");
		assertEquals(3, values.length());
		for (int i = 0; i < 3; i++)
			assertEquals(BALANCES[i], values.getJSONObject(i).getDouble("value"), 0.001);
		// Pie labels join the branch name and the value, formatted with thousands separators and
		// two decimals.
		assertEquals("城东支行 : 39,777.80", values.getJSONObject(1).getString("label"));
	}

	@Test
	public void fusionChartXmlHasSetValuesAndLinks() throws Exception {
		JSONObject data = new JSONObject(get("Op/chartData?" + CHART));
		String divs = data.getString("html");
		assertTrue(divs.contains("id='余额柱图'") && divs.contains("id='余额饼图'"));
		String bar = data.getJSONObject("charts").getString("余额柱图");
		assertTrue(bar.contains("_swfUrl=\"mscolumn2d.swf\""));
		assertTrue(bar.contains("bgColor=\"F8F8FF\" paletteColors=\"1F77B4,2CA02C,FF7F0E\""));
		assertEquals(3, count(bar, "<set "));
		assertTrue(bar.contains("<category label=\"城东支行\" />"));
		// 数据点名称列的链接：跳转链接、仪表盘下钻的数据请求与联动参数
		assertTrue(bar.contains("<set value=\"39777.8\" para=\"Op/chartData?type=sample.xlsx&amp;branch=002\""
				+ " link=\"JavaScript:jumpFromChart('RegularReport?type=sample.xlsx&amp;branch=002&amp;');\" contextParams=\"branch=002\" />"));
		// RegularReport with op=chartData serves the same chart XML as Op/chartData.
		String pie = new JSONObject(get("RegularReport?" + CHART + "&op=chartData")).getJSONObject("charts").getString("余额饼图");
		assertTrue(pie.contains("_swfUrl=\"pie2d.swf\""));
		assertTrue(pie.contains("<set value=\"224826.75\" label=\"总行营业部\""));
		assertTrue(pie.contains("<set value=\"10035.6\" label=\"城西支行\""));
		assertTrue(pie.contains("legendPosition=\"RIGHT\""));
	}

	@Test
	public void templateWithoutChartsGivesNone() throws Exception {
		String html = get("RegularReport?type=sample.xlsx&branch=001&op=chart");
		assertFalse(html.contains("swf"));
		assertFalse(html.contains("chartDatas"));
		JSONObject data = new JSONObject(get("Op/chartData?type=sample.xlsx&branch=001"));
		// Without charts, html is an empty string and charts is an empty object; neither key is
		// missing.
		assertEquals("", data.getString("html"));
		assertEquals(0, data.getJSONObject("charts").length());
	}
}
