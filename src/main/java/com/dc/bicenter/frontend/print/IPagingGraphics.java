/*
 * Adds access to a Graphics2D, page breaks and the current page.
 */
package com.dc.bicenter.frontend.print;

import com.dc.bicenter.frontend.print.model.PrintableContainer;

import java.awt.Graphics2D;

public interface IPagingGraphics extends IGraphicsPrinter {
	Graphics2D getGriphices();

	void startNewPage();

	PrintableContainer getCurrentPage();
}
