/*
 * A lookup for attributes, request parameters and session values. The generic getAttribute lets
 * callers assign results without casting.
 */
package com.dc.bicenter.interact;

public interface IContext {
	public <T> T getAttribute(String attribName);

	public String getRequestParameter(String paramName);

	public Object getSessionParameter(String parameterName);
}
