/*
 * Drawing contract for measuring text and printing strings, rectangles and lines at integer
 * coordinates, where the print calls may throw PrinterException.
 */
package com.dc.bicenter.frontend.print;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.print.PrinterException;

public interface IGraphicsPrinter {

	Dimension getStringDimension(String s, Font font);

	void printString(String s, int left, int top, Font font) throws PrinterException;

	void printRect(int x1, int y1, int x2, int y2) throws PrinterException;

	void printLine(int x1, int y1, int x2, int y2) throws PrinterException;
}
