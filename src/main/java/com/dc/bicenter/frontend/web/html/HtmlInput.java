/*
 * An element with tag name INPUT, otherwise inherited from HtmlElement.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlInput extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlInput()
	{
		tagName = "INPUT";
	}
}
