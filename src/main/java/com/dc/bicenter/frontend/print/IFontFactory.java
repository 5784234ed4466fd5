/*
 * Contract for supplying a Font from a name, style and size.
 */
package com.dc.bicenter.frontend.print;

import java.awt.Font;

public interface IFontFactory {
	Font getFont(String name, int style, int size);
}
