/*
 * An HtmlElement whose constructor sets the tag name to UL.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlUl extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlUl()
	{
		tagName = "UL";
	}
}
