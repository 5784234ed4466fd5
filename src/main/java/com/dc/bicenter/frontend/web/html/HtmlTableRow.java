/*
 * An HtmlElement whose constructor sets the tag name to TR.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlTableRow extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlTableRow()
	{
		tagName = "TR";
	}
}
