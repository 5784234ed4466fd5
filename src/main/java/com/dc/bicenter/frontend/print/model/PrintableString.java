/*
 * Draws one string at a fixed point in its own font, identically for screen painting and printing;
 * x1 and y1, passed to the superclass constructor, give the left end of the text baseline.
 */
package com.dc.bicenter.frontend.print.model;

import java.awt.Font;
import java.awt.Graphics;

public class PrintableString extends PrintableComponent {
    private static final long serialVersionUID = 1L;
    String    text;
    Font      font;

    public PrintableString(String text, int x1, int y1, Font font) {
        super(x1, y1);
        this.text = text;
        this.font = font;
    }

    @Override
    public void paint(Graphics g) {
        // The font stays set on the shared Graphics after this call, so later drawing on g uses it
        // unless reset.
        g.setFont(font);
        g.drawString(text, x1, y1);

    }

    @Override
    public void paintAll(Graphics g) {
        paint(g);
    }

    @Override
    public void print(Graphics g) {
        g.setFont(font);
        g.drawString(text, x1, y1);

    }

    @Override
    public void printAll(Graphics g) {
        print(g);
    }

}
