/*
 * Builds a JSON chart description from rows of MvDataCell values: title, legends, background
 * colour, one element per series, and x and y axes. getGenerator picks a subclass by the "type"
 * user data of a row's first cell, which mapType turns from a Chinese chart name into a short
 * type. It creates one instance per class reflectively and caches it in a shared static map, so
 * every caller of a class uses the same instance. toJson assembles the result through overridable
 * create* and gen* hooks, walks each non-empty row to emit value objects and track value ranges,
 * and ends with a y axis from genYaxisObj. Axis scaling brings the largest magnitude into roughly
 * 0.1 to 1 by powers of ten, then picks a rounded top and step from a fixed table.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.web.chart.dataset.ChartCell;
import com.dc.bicenter.frontend.web.chart.dataset.MvDataCell;
import com.dc.bicenter.frontend.web.chart.model.style.ColorSeriesModel;
import com.dc.bicenter.frontend.web.html.HtmlUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class ChartDataGenerator {
	/**
	 * Keyed by fully qualified class name; read and written only inside the synchronized
	 * getInstance.
	 */
	private static HashMap<String, ChartDataGenerator> generatorCache = new HashMap<String, ChartDataGenerator>();

	/**
	 * Synchronized so that the check and the put happen together and each class is instantiated at
	 * most once. newInstance needs an accessible no-argument constructor.
	 */
	private static synchronized ChartDataGenerator getInstance(Class generatorClass)
			throws InstantiationException, IllegalAccessException {
		String className = generatorClass.getName();
		
		if (!generatorCache.containsKey(className)) {
			ChartDataGenerator genera = (ChartDataGenerator) generatorClass
					.newInstance();
			generatorCache.put(className, genera);
		}
		
		return generatorCache.get(className);
	}

	/**
	 * The first non-empty row whose type maps to hbar or pie decides the generator; rows of other
	 * types let the scan continue. Pie throws BicenterException when the array has more than one
	 * row, counting empty rows. With no such row, the base class is used, or the empty generator
	 * if every row is empty.
	 */
	public static ChartDataGenerator getGenerator(List[] rowDatas)
			throws InstantiationException, IllegalAccessException {
		for (List row : rowDatas) {
			if (row.size() > 0) {
				MvDataCell cell = (MvDataCell) row.get(0);
				String type = (String) cell.getUserData("type");
				type = mapType(type);
				if ("hbar".equalsIgnoreCase(type)) {
					if (isAllEmpty(rowDatas))
						return getInstance(EmptyChartDataGenerator.class);

					return getInstance(HBarChartDataGenerator.class);
				} else if ("pie".equalsIgnoreCase(type)) {
					if (rowDatas.length > 1) {
						throw new BicenterException("饼图只能对应一个数据列！");
					} else {
						if (isAllEmpty(rowDatas)) {
							return getInstance(EmptyChartDataGenerator.class);
						} else {
							return getInstance(PieChartDataGenerator.class);
						}
					}
				}
			}
		}
		
		if (isAllEmpty(rowDatas)) {
			return getInstance(EmptyChartDataGenerator.class);
		} else {
			return getInstance(ChartDataGenerator.class);
		}
	}

	/**
	 * Also true for a zero-length array.
	 */
	private static boolean isAllEmpty(List[] rowDatas) {
		for (List row : rowDatas) {
			if (row.size() > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @param rowDatas
	 *            一概当二维数据处理
	 */
	public JSONObject toJson(String chartName, String title, List[] rowDatas,
			ColorSeriesModel color, Properties props, IContext ctx)
			throws JSONException {
		JSONObject data = createDataObject(chartName, title, color, props, ctx);

		JSONArray chartDataObj = new JSONArray();
		data.put("elements", chartDataObj);
		// The ranges start at 0, so both axes always include zero; values 3 and 7 give min 0 and
		// max 7.
		double max = 0;
		double min = 0;
		double xMax = 0;
		double xMin = 0;
		for (List row : rowDatas) {
			if (row.size() > 0) {
				MvDataCell cell = (MvDataCell) row.get(0);
				String type = (String) cell.getUserData("type");
				type = mapType(type);
				JSONObject chartObj = createElement(type, row, color);
				JSONArray values = new JSONArray();
				chartObj.put("values", values);
				JSONArray xlabels = new JSONArray();
				for (Object valCell : row) {
					MvDataCell dataCell = (MvDataCell) valCell;
					// Extended value "1" carries the x coordinate used by scatter charts.
					Double xVal = dataCell.getExtValue("1");
					if (dataCell.getValue() > max) {
						max = dataCell.getValue();
					} else if (dataCell.getValue() < min) {
						min = dataCell.getValue();
					}

					if (xVal != null) {
						if (xVal > xMax) {
							xMax = xVal;
						} else if (xVal < xMin) {
							xMin = xVal;
						}
					}
					values.put(genValueObj(dataCell, type));

					if (dataCell.getRowUniName() != null) {
						xlabels.put(dataCell.getRowUniName());
					}
				}
				chartDataObj.put(chartObj);
				// Only the first non-empty row sets the x axis. A scatter axis uses that row's x
				// range. Other types get category labels taken from that row's row names.
				if (!data.has("x_axis")) {
					int scatterPos = type.indexOf("scatter");
					if (scatterPos >= 0) {
						data.put("x_axis", genYaxisObj(xMin, xMax));
					} else {
						JSONObject ob = createXAxis();
						data.put("x_axis", ob);
						ob.put("labels", createLabelsObj(xlabels));
					}
				}
			}
		}
		// The y axis covers the values of all series.
		data.put("y_axis", genYaxisObj(min, max));

		return data;
	}

	protected JSONObject createDataObject(String chartName, String title,
			ColorSeriesModel color, Properties props, IContext ctx)
			throws JSONException {
		JSONObject data = new JSONObject();

		data.put("title", createTitle(formatTitle(title, ctx)));
		
		// Both "yLengend" and "xLengend" must be present in props, because toString is called on
		// the result of get. The x legend is built with the same styling as the y legend.
		if (props.get("yLengend").toString().length() > 0) {
			data.put("y_legend", createYLengend(props.get("yLengend").toString()));
		}
		
		if (props.get("xLengend").toString().length() > 0) {
			data.put("x_legend", createYLengend(props.get("xLengend").toString()));
		}
		
		data.put("bg_colour", HtmlUtil.toHtmlColor(color.getBackcolor()));

		return data;
	}

	protected JSONObject createTitle(String title) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("text", title);
		obj.put("style", "font-size: 20px;");

		return obj;
	}

	/**
	 * Substitutes parameters taken from the context attribute "globleParams" into the title text.
	 */
	private String formatTitle(String title, IContext ctx) {
		ParametersHolder params = getParamsHolder(ctx);
		
		title = ExpressionString.parse(title).getText(params);
		return title;
	}

	private static ParametersHolder getParamsHolder(IContext ctx) {
		return (ParametersHolder) ctx.getAttribute("globleParams");
	}

	protected JSONObject createYLengend(String legend) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("text", legend);
		
		obj.put("style", "color: #736AFF;  font-size: 14px;");

		return obj;
	}

	protected JSONObject createXLengend(String legend) throws JSONException {
		return createYLengend(legend);
	}

	protected JSONObject createXAxis() throws JSONException {
		return new JSONObject();
	}

	/**
	 * An empty label array yields an empty object. More than 10 labels, for example 12, adds a
	 * 45-degree rotation.
	 */
	protected JSONObject createLabelsObj(JSONArray labels)
			throws JSONException {
		JSONObject lblObj = new JSONObject();
		if (labels.length() > 0) {
			lblObj.put("labels", labels);
			if (labels.length() > 10) {
				lblObj.put("rotate", 45);
			}
		}

		return lblObj;
	}

	/**
	 * Each call advances the colour series, so series colours follow row order. The legend text is
	 * the first cell's column name.
	 */
	protected JSONObject createElement(String mappedType, List<MvDataCell> row,
			ColorSeriesModel colors) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("type", mappedType);
		obj.put("text", row.get(0).getColUniName());
		obj.put("colour", HtmlUtil.toHtmlColor(colors.nextColor()));

		return obj;
	}

	/**
	 * Advances the shared colour series getColorCount times, once per colour added.
	 */
	protected JSONArray genAllColors(ColorSeriesModel colors) {
		JSONArray clrsArr = new JSONArray();
		for (int i = 0; i < colors.getColorCount(); i++) {
			String color = HtmlUtil.toHtmlColor(colors.nextColor());
			clrsArr.put(color);
		}

		return clrsArr;
	}

	/**
	 * Scatter types need extended value "1" on an MvDataCell, or BicenterException is thrown. Any
	 * type containing "bar", including hbar, writes "top"; others write "value". When the cell has
	 * a row name, the tip reads like "Jan : 1,234.50".
	 */
	protected JSONObject genValueObj(ChartCell chartCell, String mappedType)
			throws JSONException {
		mappedType = mappedType.toLowerCase();

		JSONObject valObj = new JSONObject();

		if (mappedType.indexOf("scatter") >= 0) {
			if (chartCell instanceof MvDataCell) {
				MvDataCell mvcell = (MvDataCell) chartCell;
				if (mvcell.getExtValue("1") != null) {
					valObj.put("type", "solid-dot");
					valObj.put("x",
							toLiteralNumber(mvcell.getExtValue("1")));
					valObj.put("y", toLiteralNumber(mvcell.getValue()));
				} else {
					throw new BicenterException("散点图至少须指定两个数据列！");
				}
			} else {
				throw new BicenterException("散点图至少须指定两个数据列！");
			}
		} else {
			if (mappedType.indexOf("bar") >= 0) {
				valObj.put("top", toLiteralNumber(chartCell.getValue()));
			} else {
				valObj.put("value", toLiteralNumber(chartCell.getValue()));
			}

			if (!StringUtil.isNullOrBlank(chartCell.getRowUniName())) {
				DecimalFormat df = new DecimalFormat("#,##0.00");
				valObj.put("tip", String.format("%s : %s", chartCell.getRowUniName(),
						df.format(chartCell.getValue())));
			}
		}
		return valObj;
	}

	/**
	 * BigDecimal.valueOf goes through Double.toString, so 0.1 is written as 0.1 rather than its
	 * full binary expansion.
	 */
	protected BigDecimal toLiteralNumber(double val) {
		return BigDecimal.valueOf(val);
	}

	/**
	 * For all-nonnegative data with positive max, max 350 normalizes to 0.35 with scale 1000
	 * (multiply); that falls under 0.4, giving top 400 and step 100. All-nonpositive data mirrors
	 * this: min -0.03 normalizes to 0.3 with scale 10 (divide), giving min about -0.04 and step
	 * about 0.01. Mixed signs, or both values zero, leave the object empty.
	 */
	protected JSONObject genYaxisObj(Double min, double max) throws JSONException {
		Double top = 0.0;
		Double step = 0.0;

		JSONObject yObj = new JSONObject();
		
		if (max > 0 && min >= 0) {
			AxisScale scale = normalize(max);
			if (scale.normalized < 0.2) {
				top = 0.2;
				step = 0.05;
			} else if (scale.normalized < 0.4) {
				top = 0.4;
				step = 0.1;
			} else if (scale.normalized < 0.5) {
				top = 0.5;
				step = 0.1;
			} else if (scale.normalized < 0.6) {
				top = 0.6;
				step = 0.1;
			} else if (scale.normalized < 0.8) {
				top = 0.8;
				step = 0.2;
			} else {
				top = 1.0;
				step = 0.2;
			}

			yObj.put("max", scale.multiply ? toLiteralNumber(top * scale.scale)
					: toLiteralNumber(top / scale.scale));
			yObj.put("min", 0);
			yObj.put("steps", scale.multiply ? toLiteralNumber(step * scale.scale)
					: toLiteralNumber(step / scale.scale));
		} else if (max <= 0 && min < 0) {
			AxisScale scale = normalize(-min);
			if (scale.normalized < 0.2) {
				top = -0.2;
				step = 0.05;
			} else if (scale.normalized < 0.4) {
				top = -0.4;
				step = 0.1;
			} else if (scale.normalized < 0.5) {
				top = -0.5;
				step = 0.1;
			} else if (scale.normalized < 0.6) {
				top = -0.6;
				step = 0.1;
			} else if (scale.normalized < 0.8) {
				top = -0.8;
				step = 0.2;
			} else {
				top = -1.0;
				step = 0.5;
			}
			yObj.put("min", scale.multiply ? toLiteralNumber(top * scale.scale)
					: toLiteralNumber(top / scale.scale));
			yObj.put("max", 0);
			yObj.put("steps", scale.multiply ? toLiteralNumber(step * scale.scale)
					: toLiteralNumber(step / scale.scale));
		} else {
			// 正负轴[不处理]
		}

		return yObj;
	}

	/**
	 * Values above 1 are divided by ten until at most 1, and values below 0.1 are multiplied by
	 * ten until at least 0.1; both cases count the factor in sc. Values from 0.1 to 1 stay
	 * unchanged with scale 1. The argument must be positive, or the lower loop never ends;
	 * genYaxisObj only passes max > 0 or -min > 0.
	 */
	private AxisScale normalize(double val) {
		double n = val;
		double sc = 1.0;
		boolean multiply = true;
		if (n > 1.0) {
			while (n > 1.0) {
				n = n / 10;
				sc = sc * 10;
			}

		} else if (n < 1.0 / 10) {
			while (n < 1.0 / 10) {
				n = n * 10;
				sc = sc * 10;
			}
			multiply = false;
		} else {
			sc = 1;
		}

		return new AxisScale(n, sc, multiply);
	}

	/**
	 * The substrings are tested in order and the first hit wins, so "堆积条形图" contains "条" before
	 * "堆" is checked and maps to "hbar". Anything unmatched becomes "bar". chartType must not be
	 * null.
	 */
	protected static String mapType(String chartType) {
		String type = "bar";

		if (chartType.indexOf("线") >= 0) {
			type = "line";
		} else if (chartType.indexOf("饼") >= 0) {
			type = "pie";
		} else if (chartType.indexOf("散点") >= 0) {
			type = "scatter";
		} else if (chartType.indexOf("条") >= 0) {
			type = "hbar";
		} else if (chartType.indexOf("面积") >= 0) {
			type = "area";
		} else if (chartType.indexOf("金字") >= 0) {
			type = "pyramid";
		} else if (chartType.indexOf("漏斗") >= 0) {
			type = "funnel";
		} else if (chartType.indexOf("堆") >= 0) {
			type = "stack";
		} else if (chartType.indexOf("累积") >= 0) {
			type = "pareto";
		}

		return type;
	}

	/**
	 * 刻度信息
	 * 
	 */
	private class AxisScale {
		/**
		 * Magnitude brought into about 0.1 to 1 by normalize.
		 */
		double normalized;
		public AxisScale(double normalized_, double scale_, boolean multiply_) {
			normalized = normalized_;
			scale = scale_;
			multiply = multiply_;
		}

		/**
		 * 刻度值
		 */
		double scale;

		/**
		 * 为true表示需要把图标数（<=》normalized）乘以scale才是实际值；
		 * 为false表示需要把图标数除以scale才是实际值
		 */
		boolean multiply;
	}
}
