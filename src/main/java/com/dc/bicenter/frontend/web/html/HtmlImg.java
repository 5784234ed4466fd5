/*
 * An element with tag name IMG, otherwise inherited from HtmlElement.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlImg extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	public HtmlImg()
	{
		tagName = "IMG";
	}
}
