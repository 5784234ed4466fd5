/*
 * Resolves report parameter values from the built-in names today and rundate, then from the report
 * definition, overridden by request parameters. A request value written as session("name") is
 * replaced by the matching session attribute. None of the setParameter overloads substitutes
 * anything.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ParametersSetter {
	/**
	 * 取得名为sessionName的session attribute（名称不区分大小写）。
	 * 
	 * @param request
	 * @param sessionName
	 * @return
	 */
	private static Object getSessionAttribute(HttpServletRequest request,
			String sessionName) {
		Object value = null;
		// getSession(false) does not create a session for a lookup. With no session, or no name
		// that matches ignoring case, the result is null; otherwise the first match wins.
		HttpSession session = request.getSession(false);
		if (session != null) {
			Enumeration en = session.getAttributeNames();
			String attrName;
			while (en.hasMoreElements()) {
				attrName = (String) en.nextElement();
				if (attrName.equalsIgnoreCase(sessionName)) {
					return session.getAttribute(attrName);
				}
			}
		}
		return value;
	}

	/**
	 * 解析形如session("name")的参数值，返回其中的session名；否则返回null
	 * 
	 * @param origVal
	 * @return
	 */
	private static String parseSessionName(String origVal) {
		String value;

		if (StringUtil.isNullOrBlank(origVal))
			return null;

		// The whole value is lowercased, so the returned name is lowercase, and
		// getSessionAttribute copes by matching ignoring case. ASCII or full-width brackets are
		// accepted. Example: Session("UserId") becomes session("userid"), then ("userid"), then
		// "userid", then userid.
		value = origVal.trim().toLowerCase();
		String sessionName;
		if (value.matches("session\\s*[(\uff08].*[\uff09)]")) {
			sessionName = value.replace("session", "").trim();
			sessionName = sessionName.substring(1, sessionName.length() - 1)
					.replaceAll("[\"'\u201c\u201d\uff02\uff02]", "");
		} else
			sessionName = null;

		return sessionName;
	}

	/**
	 * 通过参数名，在报表参数和请求参数中取值
	 * 
	 * @param parameterName
	 * @param reportDefine
	 * @param requestParams
	 * @param request
	 * @return
	 */
	public static <T> T getParameterValue(String parameterName,
			ReportDefine reportDefine, ParametersHolder requestParams,
			HttpServletRequest request) {
		T result = null;
		// The built-in names are checked first, ignoring case, so a report or request parameter
		// named today or rundate is never read.
		if (parameterName.equalsIgnoreCase("today"))
			return (T) new Date();
		if (parameterName.equalsIgnoreCase("rundate")) {
			return (T) RunDateManager.getDate(reportDefine.getPackageName());
		}

		if (reportDefine != null) // 首先取报表定义中的参数值
			result = (T) reportDefine.getBaseInfo().get(parameterName);

		// A request value overrides the definition's value. A session reference replaces it with
		// the attribute, even a null one, while a missing request value leaves it as is. The casts
		// are unchecked, so a wrong T fails only where the caller uses the result.
		if (requestParams != null) {
			String value, sessionName;

			value = requestParams.get(parameterName);
			if ((sessionName = parseSessionName(value)) != null) {
				result = (T) getSessionAttribute(request, sessionName);
			} else if (value != null)
				result = (T) value;
		}
		return result;
	}

	/**
	 * 调用setParameter(origString, requestParams, true, false)
	 * 
	 * @param origString
	 * @param requestParams
	 * @return
	 */
	public static String setParameter(String origString,
			ParametersHolder requestParams) {
		return setParameter(origString, requestParams, true, false);
	}

	/**
	 * 不做替换，直接返回origString
	 * 
	 * @param origString
	 * @param requestParams
	 * @param encode
	 * @return
	 */
	public static String setParameter(String origString,
			ParametersHolder requestParams, boolean encode) {
		return origString;
	}

	/**
	 * 已不再支持，调用即抛出异常；参数替换请使用
	 * {@link ParametersHolder#setParameters(String, boolean)}
	 * 
	 * @param origString
	 * @param requestParams
	 * @param encode
	 * @param tryXs
	 * @return
	 */
	public static String setParameter(String origString,
			ParametersHolder requestParams, boolean encode, boolean tryXs) {
		throw new RuntimeException(
				"ERR(shouldn't call this function in version5. jsmith)");
	}

}
