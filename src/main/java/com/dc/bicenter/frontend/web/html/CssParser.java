/*
 * Turns an inline CSS declaration string into a Properties map of trimmed, lower-cased names and
 * values, accepting half-width or full-width semicolons and colons.
 */
package com.dc.bicenter.frontend.web.html;

import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.util.Properties;

/**
 * CSS代码分析器。
 */
public class CssParser
{
	/**
	 * CSS每个属性设置的正则表达式。
	 * <ul>
	 * <li>
	 * <code>[^;；]+[:：][^;；]*(?=[;；])</code>:一个或多个非分号（半角或全角）的字符, 后面跟着一个冒号（半角或全角）,
	 * 再跟着任意个非分号的字符, 其后紧接着一个分号（半角或全角）。
	 * <li>
	 * <code>[^;；]+[:：][^;；]*$</code>:同上, 但以字符串结尾结束。
	 * </ul>
	 */
	private static final String cssPattern = "[^;；]+[:：][^;；]*(?=[;；])|[^;；]+[:：][^;；]*$";

	public static Properties parse(String css)
	{
		Properties props = new Properties();
		// Null or blank input gives an empty map, not null.
		if (StringUtil.isNullOrBlank(css)) { return props; }
		String[] lines = StringUtil.greps(css, cssPattern);
		for (String line: lines)
		{
			// The half-width colon wins whenever present, even if a full-width one comes earlier.
			int colon = line.indexOf(":");
			if (colon < 0)
			{
				colon = line.indexOf("：");
			}

			// A colon at index 0 means an empty name, so that declaration is dropped.
			if (colon > 0)
			{
				// A repeated name overwrites its earlier value.
				props.setProperty(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim().toLowerCase());
			}
		}
		return props;
	}

	public static void main(String[] args)
	{
		Properties props = CssParser.parse("position: relative; padding: 1em 2px 0 2px; margin: 0; text-align: center; overflow: auto");

		for (Object key: props.keySet())
		{
			System.out.println(key + "=" + props.getProperty((String) key));
		}
		
	}
}
