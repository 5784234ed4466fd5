/*
 * Creates each distinct font once and reuses it, caching in a static map shared by every instance.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.print.IFontFactory;

import java.awt.Font;
import java.util.HashMap;

public class PrintFontFactory implements IFontFactory {
	final static HashMap<String, Font> fontCache = new HashMap<String, Font>();

	@Override
	public Font getFont(String name, int size, int style) {
		// The key joins name, style and size, so Serif with style 1 at size 12 gives "Serif-1-12".
		String key = String.format("%s-%d-%d", name, style, size);

		if (!fontCache.containsKey(key)) {
			fontCache.put(key, new Font(name, style, size));
		}
		return fontCache.get(key);
	}
}
