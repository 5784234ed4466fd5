/*
 * An HtmlElement whose constructor sets the tag name to SELECT.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlSelector extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlSelector()
	{
		tagName = "SELECT";
	}
}
