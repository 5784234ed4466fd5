/*
 * An HtmlElement whose constructor sets the tag name to TABLE.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlTable extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlTable()
	{
		tagName = "TABLE";
	}
}
