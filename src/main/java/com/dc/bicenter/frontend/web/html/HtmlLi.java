/*
 * An element with tag name LI, otherwise inherited from HtmlElement.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlLi extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlLi()
	{
		tagName = "LI";
	}
}
