/*
 * An element with the lowercase tag name iframe, otherwise inherited unchanged.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlFrame extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlFrame()
	{
		tagName = "iframe";
	}
}
