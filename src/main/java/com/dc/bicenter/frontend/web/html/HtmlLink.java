/*
 * An element with tag name A, otherwise inherited from HtmlElement.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlLink extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlLink()
	{
		tagName = "A";
	}
}
