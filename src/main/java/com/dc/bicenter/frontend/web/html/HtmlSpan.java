/*
 * An HtmlElement whose constructor sets the tag name to SPAN.
 */
package com.dc.bicenter.frontend.web.html;

/**
 * 网页上的区间文件标签。
 */
public class HtmlSpan extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlSpan()
	{
		tagName = "SPAN";
	}
}
