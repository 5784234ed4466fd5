/*
 * An element with tag name DIV; everything else comes from HtmlElement.
 */
package com.dc.bicenter.frontend.web.html;

/**
 * 网页上的层文件标签。
 */
public class HtmlDiv extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlDiv()
	{
		tagName = "DIV";
	}
}
