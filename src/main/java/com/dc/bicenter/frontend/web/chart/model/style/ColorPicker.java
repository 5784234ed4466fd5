/*
 * Builds ColorSeriesModel objects from comma-separated hex colour lists, where the first entry is
 * the background and the rest are the series colours. The list is read from a domain setting named
 * after the scheme, or taken from a built-in default. Each call parses the list again and returns
 * a new model, so every model starts cycling from its first colour.
 */
package com.dc.bicenter.frontend.web.chart.model.style;

import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.awt.Color;

/**
 * 按名称取色系，设置 &lt;名称&gt;.color = 背景色,#颜色1,#颜色2,...
 */
public class ColorPicker {
	/**
	 * Seven entries: the first is the background and the remaining six are series colours.
	 */
	private static final String DEFAULT_COLORS = "#FFFFFF,#4F81BD,#C0504D,#9BBB59,#8064A2,#4BACC6,#F79646";

	public static ColorPicker createInstance() {
		return new ColorPicker();
	}

	/**
	 * @param name 色系名，可带方括号，如 [蓝色]
	 * @return 未设置时为null
	 */
	public ColorSeriesModel getColorModel(String name) {
		// Brackets are stripped, so "[blue]" and "blue" both look up the setting "blue.color". A
		// name that is empty after trimming gives null without any lookup.
		String key = name.replace("[", "").replace("]", "").trim();
		if (key.length() == 0)
			return null;
		String value = DomainSettingManager.getSetting(null, key + ".color");
		return StringUtil.isNullOrBlank(value) ? null : parse(value);
	}

	public ColorSeriesModel getDefaultColorModel() {
		return parse(DEFAULT_COLORS);
	}

	private static ColorSeriesModel parse(String value) {
		String[] parts = value.split(",");
		// The array holds at least one slot, so a list with only a background still produces a
		// usable series. For example, "#FFFFFF,#4F81BD,#C0504D" gives background FFFFFF and series
		// [4F81BD, C0504D].
		Color[] colors = new Color[Math.max(parts.length - 1, 1)];
		for (int i = 1; i < parts.length; i++)
			colors[i - 1] = toColor(parts[i]);
		// With a single entry, that colour serves as both the background and the only series
		// colour.
		if (parts.length == 1)
			colors[0] = toColor(parts[0]);
		return new ColorSeriesModel(toColor(parts[0]), colors);
	}

	private static Color toColor(String s) {
		// The '#' is removed and the rest parsed as base-16 RGB, so "#C0504D" becomes 0xC0504D.
		// Non-hex text throws NumberFormatException.
		return new Color(Integer.parseInt(s.trim().replace("#", ""), 16));
	}
}
