/*
 * Serializable line description made of type, width and colour, defaulting to a solid black line
 * one unit wide.
 */
package com.dc.bicenter.frontend.print;

import java.awt.Color;
import java.io.Serializable;

public class LineStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared instances stay mutable through their setters, so changing Default or NotDraw affects
	 * every place that uses them.
	 */
	public static final LineStyle Default = new LineStyle();
	/**
	 * Same as Default except its width is zero.
	 */
	public static final LineStyle NotDraw = new LineStyle(LineType.solid, 0, Color.black);

	public enum LineType {
		solid,
		dash
	}

	public LineStyle() {
	};

	public LineStyle(LineType type, int width, Color color) {
		this.lineType = type;
		this.width = width;
		this.color = color;
	}

	int width = 1;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	LineType lineType = LineType.solid;

	public LineType getLineType() {
		return lineType;
	}

	public void setLineType(LineType lineType) {
		this.lineType = lineType;
	}

	Color color = Color.black;

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
