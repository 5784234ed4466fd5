/*
 * Recognizes and evaluates report cell formulas written as "$" followed by a parenthesized part,
 * accepting ASCII or full-width parentheses. canDoSimpleCalc checks that the text after "$" holds
 * only digits, operators, dots, spaces and parentheses before calcSimpleExpression hands it to
 * CalculateEngine. parseExpr splits function calls into a name and trimmed arguments, which the
 * name tests then classify.
 */
package com.dc.bicenter.frontend.report.freereport;

public class FunctionUtil {
	
	public static final String SimpleCalcPattern = "[$][(（].*[)）]"; 
	public static final String SimpleCalcReadyPattern = "([*+/) (（）.]|[0-9]|[-])+";
	
	/**
	 * Needs a non-space name after "$" and brackets holding at least one character before an
	 * optional comma, so at most one comma.
	 */
	public static final String FuncPattern = "[$]\\S+[(（][^,]+[,]*[^,]*[）)]";
	
	// 支持的函数名
	public static final String[] SupportFuncs = {
		"$groupAggrSum", "$groupAggrCount", "$groupCount", "$groupAggrAvg", "$groupAggrMax", "$groupAggrMin",
		"$groupNextAggrFirstRow", "$groupCurrentAggrFirstRow", "$groupAggrFirstRow", "$groupAggrLastRow",
		"$aggrSum", "$aggrCount", "$count", "$aggrAvg", "$aggrMax", "$aggrMin"
	};

	public static boolean isCalcExpression(String value) {
		return value.trim().matches(SimpleCalcPattern);
	}
	
	public static boolean canDoSimpleCalc(String expr) {
		return expr.substring(1).matches(SimpleCalcReadyPattern);
	}

	public static Object calcSimpleExpression(String simpleExpr) {
		try {
			String expr = simpleExpr.substring(1);
			return CalculateEngine.getEngine(null).calculate(expr);
		} catch (Exception e) {
			// Any failure yields this marker text instead of an exception reaching the caller.
			return "#计算错误";
		}
	}

	public static boolean isSupport(String functionName) {
		for (String name : SupportFuncs) {
			if (name.equalsIgnoreCase(functionName)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isGroupAggr(String functionName) {
		// Case-insensitive prefix test only; it does not consult SupportFuncs.
		return functionName.toLowerCase().startsWith("$group");
	}

	public static boolean isAggr(String functionName) {
		return functionName.toLowerCase().startsWith("$aggr") || 
				functionName.toLowerCase().startsWith("$count");
	}

	public static FunctionDef parseExpr(String expr) {
		String str = expr.trim();
		if (!str.matches(FuncPattern)) {
			return null;
		}
		String parentheses = StringUtil.grep(str, "[(（].*[）)]");
		String title = str.replace(parentheses, "").trim();
		
		//解析分组列
		String params = parentheses.trim();
		// Drops the outer brackets: "$aggrSum(a, b)" gives "a, b", split into "a" and "b".
		String valueStr = params.substring(1, params.length() - 1);
		String[] pieces = valueStr.split(",");
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = pieces[i].trim();
		}
		
		return new FunctionDef(title, pieces);
	}
	
	static public class FunctionDef {
		public String signature;
		public String[] params;
		
		public FunctionDef(String signature, String[] params) {
			this.signature = signature;
			this.params = params;
		}
	}
}
