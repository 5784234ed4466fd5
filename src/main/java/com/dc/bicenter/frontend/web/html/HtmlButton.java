/*
 * Renders a BUTTON element as markup. Each inherited attribute and the optional click handler are
 * escaped into the opening tag. The value sits between CRLF-separated opening and closing tags.
 */
package com.dc.bicenter.frontend.web.html;

public class HtmlButton extends HtmlElement
{
	private static final long serialVersionUID = 1L;

	private String value;
	private String clickEvent;
	
	public HtmlButton()
	{
		tagName = "BUTTON";
	}

	public String getValue()
	{
		return value;
	}

	public String getClickEvent()
	{
		return clickEvent;
	}

	public void setClickEvent(String clickEvent)
	{
		this.clickEvent = clickEvent;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<%s ", tagName));
		for (String key: attres.keySet())
		{
			// Attribute values are wrapped in single quotes, so escaping ' to &#39; keeps a value
			// from ending its own quote.
			sb.append(String.format(" %s='%s' ", key, escapeAttribute(attres.get(key))));
		}
		if (clickEvent != null)
		{
			// The handler is wrapped in double quotes, and the browser decodes &quot; back before
			// running the script.
			sb.append(" onclick=\"" + escapeAttribute(clickEvent) + "\"");
		}
		sb.append(">\r\n");
		sb.append(value);
		sb.append(String.format("\r\n</%s>", tagName));
		return sb.toString();
	}

	private static String escapeAttribute(String value)
	{
		if (value == null) { return null; }
		// & is replaced first so the entities added by later replacements are not escaped again;
		// a<b becomes a&lt;b, not a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
