/*
 * Copies request parameters and session attributes into private maps when given a servlet request,
 * and keeps its own local attribute map. setHttpServletRequest fills these copies, and
 * getRequestParameter and getSessionParameter read them afterwards. Scoped attribute access works
 * only on the local map: reads in request or session scope yield null, and writes to any non-local
 * scope throw BicenterException.
 */
package com.dc.bicenter.frontend.report;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ContextBase implements IContext, com.dc.bicenter.interact.IContext {
	private Map<String,Object> localAttributes;
	private Map<String,String> requestParameters;
	private Map<String,Object> sessionAttributes;

	public ContextBase(){
		this.localAttributes = new HashMap<String,Object>();
		this.requestParameters = new HashMap<String,String>();
		this.sessionAttributes = new HashMap<String,Object>();
	}
	
	@Override
	public void setHttpServletRequest(HttpServletRequest request){
		// A null request leaves both copied maps empty, so every later lookup returns null or the
		// given default.
		if (request==null) return;
		Enumeration<String> paramNames = request.getParameterNames();
		while(paramNames.hasMoreElements()){
			String paramName = paramNames.nextElement();
			requestParameters.put(paramName, request.getParameter(paramName));
		}
		
		// getSession(false) does not create a session; when there is none, sessionAttributes stays
		// empty.
		HttpSession session = request.getSession(false);
		if (session!=null){
			Enumeration<String> sessionAttrNames = session.getAttributeNames();
			while(sessionAttrNames.hasMoreElements()){
				String attrName = sessionAttrNames.nextElement();
				sessionAttributes.put(attrName, session.getAttribute(attrName));
			}
		}

	}

	public  String getRequestParameter(String paramName){
		return requestParameters.get(paramName);
	}
	
	/**
	 * Blank values count as missing: a parameter sent as "   " returns defaultValue, just like one
	 * that was never sent.
	 */
	public  String getRequestParameter(String paramName, String defaultValue){
		if (requestParameters.containsKey(paramName)){
			String paramValue = requestParameters.get(paramName);
			return (paramValue==null || paramValue.trim().length()<=0) ? defaultValue : paramValue;
		}
		else{
			return defaultValue;
		}
	}

	/**
	 * Tries the scopes in turn and returns the first non-null value. The scoped lookup yields null
	 * for request and session, so the result is in effect the local attribute or null.
	 */
	public <T> T getAttribute(String attribName) {
		Object attrValue = getAttribute(attribName, IContext.ContextScope.request);
		if (attrValue==null) attrValue = getAttribute(attribName, IContext.ContextScope.request);
		if (attrValue==null) attrValue = getAttribute(attribName, IContext.ContextScope.local);
		if (attrValue==null) attrValue = getAttribute(attribName, IContext.ContextScope.session);
		return (T)attrValue;
	}

	@Override
	public <T> T getAttribute(String attribName, IContext.ContextScope scope) {
		switch(scope){
		case local:
			return (T)localAttributes.get(attribName);
		case request:
			return null;
		case session:
			return null;
		default:
			throw new BicenterException("暂不支持当前上下文！devuser");
		}
	}


	/**
	 * Reads the copy taken when setHttpServletRequest ran, so it does not see later changes to the
	 * live session.
	 */
	public Object getSessionParameter(String parameterName){
		return sessionAttributes.get(parameterName);
	}

	@Override
	public <T> void setAttribute(String attribName, IContext.ContextScope scope, T attribValue) {
		switch(scope){
		case local:
			localAttributes.put(attribName, attribValue);
			break;
		case request:
			throw new BicenterException("暂不支持当前上下文！devuser");
		case session:
			throw new BicenterException("暂不支持当前上下文！devuser");
		case application:
			throw new BicenterException("暂不支持当前上下文！devuser");
		default:
			throw new BicenterException("暂不支持当前上下文！devuser");
		}
	}

}
