/*
 * An HtmlElement whose constructor sets the tag name to TD.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlTableCell extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlTableCell()
	{
		tagName = "TD";
	}
}
