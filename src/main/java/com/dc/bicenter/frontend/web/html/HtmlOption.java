/*
 * Renders an OPTION element. The key becomes the value attribute, the value becomes the shown
 * text, and defaultSelect adds selected. The no-argument constructor leaves key and value null.
 */
package com.dc.bicenter.frontend.web.html;

/**
 * Html 的选择元素。
 */
public class HtmlOption extends HtmlElement
{
	private static final long serialVersionUID = 1L;
	private String key;
	private String value;
	private boolean defaultSelect = false;

	public HtmlOption(String key, String value, boolean defaultSelect)
	{
		this.key = key;
		this.value = value;
		this.defaultSelect = defaultSelect;

		this.tagName = "OPTION";
	}
	
	public HtmlOption()
	{
		this.tagName = "OPTION";
	}

	public String toString()
	{
		// No closing tag is written, and only these three fields reach the output.
		if (defaultSelect) { return "<OPTION value=\"" + escape(key) + "\" selected>" + escape(value); }

		return "<OPTION value=\"" + escape(key) + "\">" + escape(value);
	}

	private static String escape(String text)
	{
		if (text == null) { return null; }
		// & goes first so later entities are not double-escaped.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
