/*
 * Checks report input parameters against rule expressions run by the calculation engine, and
 * evaluates disable conditions. validate converts each raw string parameter to a Date, BigDecimal
 * or string by its parameter definition and runs every non-blank rule. It collects each failure
 * into one HTML message and throws a single BicenterException carrying all of them; otherwise it
 * returns true. validateOld and validateRule instead pass only the $-prefixed variables found in
 * the rule, as strings.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.FunctionUtil;
import com.lowagie.text.html.HtmlEncoder;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputValidator {
	public static boolean validate(ReportDefine r, Map<String, String> hsParams) {
		boolean ok = true;
		StringBuilder exMsg = new StringBuilder();
		// Heading of the combined HTML message; each failure line that follows ends with two <br/>
		// tags.
		exMsg.append("未能符合下列录入规则：<br/><br/>");
		Map<String, InputValidatorDefine> defines = r.getValidatorDefines();
		for (InputValidatorDefine def : defines.values()) {
			Object rst = null;
            String ruleExpr = def.getRule();
			if (StringUtil.isNullOrBlank(ruleExpr)) {
				continue;
			}
			try {
				// The map is rebuilt for each rule; a date that fails to parse throws here and is
				// reported with that rule's alert text.
				Map<String, Object> params = buildParamMap(r, hsParams);

				rst = CalculateEngine.getEngine(null).calculate(ruleExpr, params);

				// A rule must give a Boolean; any other result counts as a failure, and its
				// message shows the expression and the value.
				if (rst instanceof Boolean) {
					if (!((Boolean) rst)) {
						ok = false;
						String alertInfo = def.getAlertInfo();
						if (StringUtil.isNullOrBlank(alertInfo)) {
							alertInfo = String.format("未能满足规则：%s", def.getRule());
						}
						// Encoded so text in the alert is not read as markup next to the raw <br/>
						// tags.
						exMsg.append(HtmlEncoder.encode(alertInfo));
						exMsg.append("<br/><br/>");
					}
				} else {
					ok = false;
					exMsg.append(HtmlEncoder.encode(String.format("校验规则必须是一个返回 布尔值 的表达式！ (%s = %s)",ruleExpr,rst)));
					exMsg.append("<br/><br/>");
				}
			} catch (Exception e) {
				// An evaluation error also counts as a failure, and here the alert text is
				// appended without encoding.
				ok = false;
				exMsg.append(def.getAlertInfo());
				exMsg.append("<br/><br/>");
			}
		}
		// Every rule runs before anything is thrown, so the exception lists all failures together.
		if (ok) {
			return true;
		} else {
			throw new BicenterException(exMsg.toString());
		}
	}

	private static Map<String, Object> buildParamMap(ReportDefine r, Map<String, String> hsParams) throws ParseException {
		Map<String, Object> params = new HashMap<String, Object>();
		for (String k : hsParams.keySet()) {
			ParamDefine pd = r.getParamDefByVarName(k);
			// Keys with no parameter definition pass through as strings.
			if (pd == null) {
				params.put(k, hsParams.get(k));
			} else {
				// calendar input: yyyyMMdd text becomes a Date at midnight, and blank text becomes
				// an empty string.
				if ("calendar".equalsIgnoreCase(pd.getInput()) && pd.getVarName().equalsIgnoreCase(k)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String dtStr = hsParams.get(k);
					if (StringUtil.isNullOrBlank(dtStr)) {
						params.put(k, "");
					} else {
						params.put(k, sdf.parse(dtStr));
					}
				} else if ("datepicker".equalsIgnoreCase(pd.getInput())) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String dtStr = hsParams.get(k);
					if (StringUtil.isNullOrBlank(dtStr)) {
						params.put(k, "");
					} else {
						// datepicker input: the value goes through FunctionUtil.dcFirstDay first,
						// and that result is parsed as yyyyMMdd.
						params.put(k, sdf.parse(FunctionUtil.dcFirstDay(dtStr, "yyyyMMdd")));
					}
				} else {
					// number type becomes a BigDecimal; text that is not a valid number stays a
					// string instead of failing the rule.
					if ("number".equalsIgnoreCase(pd.getDataType())) {
						try {
							BigDecimal n = new BigDecimal(hsParams.get(k));
							params.put(k, n);
						} catch (Exception ex) {
							params.put(k, hsParams.get(k));
						}
					} else {
						params.put(k, hsParams.get(k));
					}
				}
			}
		}
		return params;
	}
	
	/**
	 * Calendar values are inlined into the expression as [yyyy-MM-dd] literals and other variables
	 * are passed as strings; a non-Boolean result fails the cast and is reported with the alert
	 * text.
	 */
	public static boolean validateOld(ReportDefine r, Map<String, String> hsParams) {
		boolean ok = true;
		StringBuilder exMsg = new StringBuilder();
		exMsg.append("未能符合下列录入规则：<br/><br/>");
		Map<String, InputValidatorDefine> defines = r.getValidatorDefines();
		for (InputValidatorDefine def : defines.values()) {
			Object rst = null;
			String ruleExpr = def.getRule();
			if (StringUtil.isNullOrBlank(ruleExpr)) {
				continue;
			}
			try {
				String expr = ruleExpr;			
				// Finds names such as $start or $a.b; dropping the $ gives the parameter name.
				String[] vars = StringUtil.greps(ruleExpr, "[$][a-zA-Z0-9_.]+");
				Map<String, Object> values = new HashMap<String, Object>();
				
				for (String vn : vars) {
					String varName = vn.substring(1);
					if ("calendar".equalsIgnoreCase(r.getParamDefByVarName(varName).getInput())) {
						SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd]");
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
						String dtStr = hsParams.get(varName);
						if (StringUtil.isNullOrBlank(dtStr)) {
							expr = expr.replace(vn, "\"\"");
						} else {
							// Replaces the variable text itself with the date literal, e.g. a
							// yyyyMMdd input rewritten in [yyyy-MM-dd] form.
							expr = expr.replace(vn, sdf.format(sdf2.parse(dtStr)));
						}
					} else {
						values.put(varName, String.valueOf(hsParams.get(varName)));
					}
				}
				rst = CalculateEngine.getEngine(null).calculate(expr, values);
								
				if (!((Boolean) rst)) {
					ok = false;
					String alertInfo = def.getAlertInfo();
					if (StringUtil.isNullOrBlank(alertInfo)) {
						alertInfo = String.format("未能满足规则：%s", def.getRule());
					}
					exMsg.append(alertInfo);
					exMsg.append("<br/><br/>");
				}
			} catch (Exception e) {
				ok = false;
				exMsg.append(def.getAlertInfo());
				exMsg.append("<br/><br/>");
			}
		}
		if (ok) {
			return true;
		} else {
			throw new BicenterException(exMsg.toString());
		}
	}
	
	public static boolean validateRule(String ruleExpr, Map<String, String> params){
		// Curly double quotes become straight ones before the expression is parsed.
		String expr = ruleExpr.replaceAll("[“”]", "\"");
		String[] vars = StringUtil.greps(expr, "[$][a-zA-Z0-9_.]+");
		Map<String, Object> values = new HashMap<String, Object>();
		for (String vn : vars) {
			String varName = vn.substring(1);
			// String.valueOf turns a missing parameter into the text null rather than a null
			// value.
			values.put(varName, String.valueOf(params.get(varName)));
		}
		// Unlike validate, a non-Boolean or failing rule throws straight to the caller.
		return (Boolean) CalculateEngine.getEngine(null).calculate(expr, values);
	}
	
	/**
	 * 计算 禁用 表达式
	 * @param r
	 * @param ruleExpr
	 * @param params
	 * @return
	 */
	public static boolean parseDisableConditionExpr(ReportDefine r, String ruleExpr, Map<String, String> params) {
		if (!StringUtil.isNullOrBlank(ruleExpr)) {
			// Placeholders are filled in by ParametersHolder for the report's package; a blank
			// rule counts as not disabled.
			String expr = new ParametersHolder(r.getPackageName(),params).setParameters(ruleExpr,false);
			return (Boolean) CalculateEngine.getEngine(null).calculate(expr);
		} else {
			return false;
		}
	}
}
