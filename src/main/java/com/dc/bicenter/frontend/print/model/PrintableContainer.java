/*
 * Page model that collects printable components and draws them when AWT printing calls print.
 * Components are stored in the order add receives them, and printAll and paintAll replay the list
 * in that order. The IGraphicsPrinter methods are left to subclasses.
 */
package com.dc.bicenter.frontend.print.model;

import com.dc.bicenter.frontend.print.IGraphicsPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

public abstract class PrintableContainer extends Component implements
		IGraphicsPrinter, Printable {
	private static final long serialVersionUID = 1L;

	protected List<PrintableComponent> printableComponents = new ArrayList<PrintableComponent>();

	public int print(Graphics graphics, PageFormat format, int pageIndex)
			throws PrinterException {
		
		Graphics2D g2d = (Graphics2D)graphics;

		// Moves the origin to the imageable area, so component coordinates count from the
		// printable margin.
		g2d.translate(format.getImageableX(), format.getImageableY());

		printAll(graphics);

		// Returned whatever pageIndex is.
		return Printable.PAGE_EXISTS;
	}

	public void add(PrintableComponent c) {
		printableComponents.add(c);
	}

	@Override
	public void paintAll(Graphics graphics) {
		for (PrintableComponent c : printableComponents) {
			c.paint(graphics);
		}
	}

	@Override
	public void printAll(Graphics graphics) {
		for (PrintableComponent c : printableComponents) {
			c.print(graphics);
		}
	}
}
