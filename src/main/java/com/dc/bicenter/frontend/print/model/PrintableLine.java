/*
 * Straight segment between two points, drawn with drawLine for both painting and printing.
 */
package com.dc.bicenter.frontend.print.model;

import java.awt.Graphics;

public class PrintableLine extends PrintableComponent {
	private static final long serialVersionUID = 1L;

	public PrintableLine() {
	}

	protected int x2;
	protected int y2;

	/**
	 * Sets both endpoints directly instead of going through the superclass point constructor.
	 */
	public PrintableLine(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}

	@Override
	public void paint(Graphics graphics) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * The All variants draw only this one segment, because a single line has nothing else to
	 * visit.
	 */
	@Override
	public void paintAll(Graphics graphics) {
		this.paint(graphics);

	}

	@Override
	public void print(Graphics graphics) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void printAll(Graphics graphics) {
		this.print(graphics);
	}
}
