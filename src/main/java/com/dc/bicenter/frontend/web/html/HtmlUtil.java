/*
 * Converts between plain text and HTML text. toHtmlContent escapes markup characters and turns
 * edge spaces into &nbsp; and line breaks into <br/>, and toStringContent undoes these. A color
 * helper formats #rrggbb.
 */
package com.dc.bicenter.frontend.web.html;

import java.awt.Color;

/**
 * Html 代码格式转换公具。
 */
public class HtmlUtil
{
	/**
	 * 转换要显示的内容到HTML源代码，处理空格，回车等。
	 */
	public static String toHtmlContent(String content)
	{
		if (content == null || content.length() == 0) { return content; }

		// & is replaced first so the &lt; and &gt; added next stay intact.
		content = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

		int i = 0;
		while (i < content.length())
		{
			if (content.charAt(i) != ' ') { break; }
			i++;
		}
		int startSpaceCount = i;
		// An all-space string such as three spaces yields three &nbsp; and skips the trailing
		// scan.
		if (startSpaceCount == content.length()) { return htmlBlank(content.length()); }

		i = content.length() - 1;
		while (i >= 0)
		{
			if (content.charAt(i) != ' ') { break; }
			i--;
		}

		// For "  ab " (length 5) the scan stops at index 3, so the end count is 5-1-3 = 1.
		int endSpaceCount = content.length() - 1 - i;

		StringBuilder sb = new StringBuilder();
		sb.append(htmlBlank(startSpaceCount));
		// trim also drops tabs and line breaks at either end, so those are removed rather than
		// converted.
		sb.append(content.trim());
		sb.append(htmlBlank(endSpaceCount));

		String html = sb.toString();

		String linefeed = "\r\n";
		// Collapsing CRLF first lets each pair become one <br/> without a leftover carriage
		// return.
		html = html.replace(linefeed, "\n");

		html = html.replace("\n", htmlBreakLine());
		return html;
	}

	/**
	 * 又HTML源码转换到格式化内容，处理空格，回车等。
	 */
	public static String toStringContent(String html)
	{
		if (html == null || html.length() == 0) { return html; }
		html = html.replace(HtmlUtil.htmlBlank(1), " ");
		html = html.replace(HtmlUtil.htmlBreakLine(), "\n");
		// &amp; is restored last so &amp;lt; becomes &lt; rather than <.
		html = html.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		return html;
	}

	/**
	 * 输出HTMLBLNAK。
	 * 
	 * @param count :重复次数。
	 * @return :空格字符串HTML代码。
	 */
	public static String htmlBlank(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			sb.append("&nbsp;");
		}
		return sb.toString();
	}

	/**
	 * 输出HTML换行标签。
	 * 
	 * @return :换行字符串。
	 */
	public static String htmlBreakLine()
	{
		return "<br/>";
	}

	/**
	 * 把Color定义的颜色转换到HTML的颜色表达式。
	 */
	public static String toHtmlColor(Color color)
	{
		// Each channel from 0 to 255 becomes two lowercase hex digits; for example, RGB(255,0,16)
		// gives #ff0010.
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
