/*
 * Draws a vertical line from (x1, y1) through length pixels, identically when painting and
 * printing.
 */
package com.dc.bicenter.frontend.print.model;

import java.awt.Graphics;

public class PrintableVerticalLine extends PrintableLine {
    private static final long serialVersionUID = 1L;
    int          length;

    /**
     * Sets the inherited coordinates directly, and a negative length draws the line upward.
     */
    public PrintableVerticalLine(int x1, int y1, int length) {
        this.x1 = x1;
        this.y1 = y1;
        this.length = length;
    }

    @Override
    public void paint(Graphics g) {
        g.drawLine(x1, y1, x1, y1 + length);
    }

    @Override
    public void print(Graphics g) {
        g.drawLine(x1, y1, x1, y1 + length);
    }

}
