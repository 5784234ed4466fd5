/*
 * Contract for reading and writing named attributes in a local, request, session or application
 * scope, and for reading request and session parameters from a bound servlet request.
 */
package com.dc.bicenter.frontend;

import javax.servlet.http.HttpServletRequest;

public interface IContext {
	public enum ContextScope {
		local, request, session, application
	}

	public <T> T getAttribute(String attribName);

	public <T> T getAttribute(String attribName, ContextScope scope);

	public <T> void setAttribute(String attribName, ContextScope scope, T attribValue);

	public String getRequestParameter(String paramName);

	public Object getSessionParameter(String parameterName);

	public void setHttpServletRequest(HttpServletRequest request);
}
