/*
 * A background colour plus a fixed array of series colours, handed out in rotation by nextColor.
 * The rotation position is per-instance mutable state.
 */
package com.dc.bicenter.frontend.web.chart.model.style;

import java.awt.Color;

/**
 * 色系：背景色和循环取用的序列颜色
 */
public class ColorSeriesModel {
	private final Color backcolor;
	private final Color[] colors;
	/**
	 * Counts every nextColor call on this instance. The index used is next modulo the colour
	 * count.
	 */
	private int next = 0;

	public ColorSeriesModel(Color backcolor, Color[] colors) {
		this.backcolor = backcolor;
		this.colors = colors;
	}

	public Color getBackcolor() {
		return backcolor;
	}

	public Color nextColor() {
		// With 3 colours, successive calls return colors[0], [1], [2], then [0] again.
		// ColorPicker.parse always supplies at least one colour.
		Color c = colors[next % colors.length];
		next++;
		return c;
	}

	public int getColorCount() {
		return colors.length;
	}
}
