/*
 * Abstract AWT component holding a start point x1, y1, which the no-argument constructor leaves at
 * 0, 0.
 */
package com.dc.bicenter.frontend.print.model;

import java.awt.Component;

public abstract class PrintableComponent extends Component {
	private static final long serialVersionUID = 1L;

	public PrintableComponent() {
	}

	public PrintableComponent(int x, int y) {
		x1 = x;
		y1 = y;
	}

	protected int x1;
	protected int y1;
}
