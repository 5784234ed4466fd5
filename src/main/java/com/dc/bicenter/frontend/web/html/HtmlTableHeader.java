/*
 * An HtmlElement whose constructor sets the tag name to TH.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlTableHeader extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlTableHeader()
	{
		tagName = "TH";
	}
}
