/*
 * An HtmlElement whose constructor sets the tag name to THEAD.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlTableHead extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlTableHead()
	{
		tagName = "THEAD";
	}
}
