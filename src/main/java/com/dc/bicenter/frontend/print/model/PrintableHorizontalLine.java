/*
 * Horizontal line drawn from x1, y1 to the right by length, the same on screen and on paper; 10,
 * 20, 30 gives a line from 10,20 to 40,20.
 */
package com.dc.bicenter.frontend.print.model;

import java.awt.Graphics;

public class PrintableHorizontalLine extends PrintableVerticalLine {
	private static final long serialVersionUID = 1L;

	public PrintableHorizontalLine(int x1, int y1, int length) {
		super(x1, y1, length);
	}

	@Override
	public void paint(Graphics graphics) {
		graphics.drawLine(x1, y1, x1 + length, y1);
	}

	@Override
	public void print(Graphics graphics) {
		graphics.drawLine(x1, y1, x1 + length, y1);
	}
}
