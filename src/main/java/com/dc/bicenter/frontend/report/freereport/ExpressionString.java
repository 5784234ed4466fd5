package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.QueryTemplate;
import com.dc.bicenter.util.DateUtil;
import com.dc.bicenter.util.ObjectUtil;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.handlers.MapHandler;

/*
 * 此类包含若干个${..}表达式 所谓的表达式，是一种在存储对象中动态取值的方法。目前支持的对象类型如下，括号里是引用语法<br/>
 * 1.系统变量(${var.变量名}) <br/>
 * 2.参数集合中的值(${变量名})</br> 3.当前上下文中http请求的参数值(${request.参数名}) </br>
 * 4.会话变量(${session.变量名}) </br> 5.当前sheet中的字段取值参数(${当前语句的别名.字段名})
 */

public class ExpressionString implements Serializable {

	private static final long serialVersionUID = 1L;
	private String dateFormat = "yyyyMMdd";
	private String origin;
	private String pattern;
	private ArrayList<Expression> exprs;

	public ExpressionString() {
	}

	public ExpressionString(ExpressionString ds) {
		this.origin = ds.origin;
		this.pattern = ds.pattern;
		if (ds.exprs != null) {
			exprs = new ArrayList<Expression>();
			for (Expression expr : ds.exprs) {
				exprs.add(expr.clone());
			}
		}
	}

	@Override
	public ExpressionString clone() {
		return new ExpressionString(this);
	}

	public List<Expression> getExprs() {
		if (this.exprs == null) {
			return Collections.<Expression> emptyList();
		} else {
			return this.exprs;
		}
	}

	public String getOrigin() {
		return this.origin;
	}

	public String getPattern() {
		return this.pattern;
	}

	/*
	 * args不为null时按SQL语句取值：含表达式的字符串常量整个以参数(?)代替，其值依次放入args
	 */
	private String formatMessage(List<Object> args) {
		if (pattern == null) {
			return origin;
		} else {
			Object[] formats = new Object[exprs.size()];
			for (int i = 0; i < formats.length; i++) {
				try {
					formats[i] = exprs.get(i).getValue();
					if (formats[i] instanceof Date) {
						formats[i] = DateUtil.convertDate((Date) formats[i], this.dateFormat);
					}
				} catch (Exception e) {
					formats[i] = exprs.get(i).getOriginal();
				}

			}
			if (args == null) {
				return MessageFormat.format(pattern, formats);
			}
			Object[] marks = new Object[formats.length];
			for (int i = 0; i < marks.length; i++) {
				marks[i] = "\u0000" + i + "\u0000";
			}
			String text = MessageFormat.format(pattern, marks);
			Matcher m = Pattern.compile("'(?:[^']|'')*'").matcher(text);
			StringBuilder sql = new StringBuilder();
			int end = 0;
			while (m.find()) {
				sql.append(fillMarks(text.substring(end, m.start()), formats));
				String literal = m.group();
				if (literal.indexOf('\u0000') < 0) {
					sql.append(literal);
				} else {
					args.add(fillMarks(literal.substring(1, literal.length() - 1).replace("''", "'"), formats));
					sql.append('?');
				}
				end = m.end();
			}
			return sql.append(fillMarks(text.substring(end), formats)).toString();
		}
	}

	private static String fillMarks(String text, Object[] formats) {
		Matcher m = Pattern.compile("\u0000(\\d+)\u0000").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(MessageFormat.format("{0}", formats[Integer.parseInt(m.group(1))])));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public String getText(RowsetContext rowsetContext, ParametersHolder params) {
		if (pattern == null) {
			return origin;
		} else {
			setVars(rowsetContext, params);
			return formatMessage(null);
		}
	}

	public void setVars(RowsetContext rowsetContext, ParametersHolder params) {
		Iterator<Expression> iter = getExprs().iterator();
		while (iter.hasNext()) {
			Expression expr = iter.next();
			for (Variable variable : expr.getVariables()) {
				switch (variable.getType()) {
				case ds_val: {
					Expression.DatasetDefine ed = Expression.parseDataset(variable.getKey());
					if (ed.name.equalsIgnoreCase(rowsetContext.getSqlName())) {
						variable.setValue(rowsetContext.getFieldValue(ed.field));
					}
					break;
				}
				case var: {
					String varKey = Expression.parseVarKey(variable.getKey());

					if (params.exist(varKey)) {
						variable.setValue(params.get(varKey));
					} else if (SystemVariablesManager.exist(rowsetContext.getPackName(), varKey)) {
						variable.setValue(SystemVariablesManager.getValue(rowsetContext.getPackName(), varKey));
					}
					break;
				}
				case request:
				case session:
				default:
					break;
				}
			}
		}
	}

	public String getText(ParametersHolder params) {
		return getText(params, null);
	}

	public String getText(ParametersHolder params, List<Object> sqlArgs) {
		if (pattern == null) {
			return origin;
		} else {
			if (params != null) {
				setVars(params);
			}
			return formatMessage(sqlArgs);
		}
	}

	public String getText(IContext context, boolean replaceDS) {
		return getText(context, replaceDS, null);
	}

	public String getText(IContext context, boolean replaceDS, List<Object> sqlArgs) {
		if (pattern == null) {
			return origin;
		} else {
			setVars(context, replaceDS);
			return formatMessage(sqlArgs);
		}
	}

	public void reset() {
		Iterator<Expression> iter = getExprs().iterator();
		while (iter.hasNext()) {
			Expression expr = iter.next();
			for (Variable variable : expr.getVariables()) {
				variable.reset();
			}
		}
	}

	public void setVars(ParametersHolder params) {
		if (params == null) {
			return;
		}
		Iterator<Expression> iter = getExprs().iterator();
		while (iter.hasNext()) {
			Expression expr = iter.next();
			for (Variable variable : expr.getVariables()) {
				switch (variable.getType()) {
				case var: {
					String varKey = Expression.parseVarKey(variable.getKey());

					if (params.exist(varKey)) {
						variable.setValue(params.get(varKey));
					} else if (SystemVariablesManager.exist(params.getPackName(), varKey)) {
						variable.setValue(SystemVariablesManager.getValue(params.getPackName(), varKey));
					}
					break;
				}
				case request:
				case session:
				case ds_val:
				default:
					break;
				}
			}
		}
	}

	public void setVars(IContext context, boolean replaceDS) {
		if (context == null) {
			return;
		}
		String packName = getTemplateDefine(context).getPackageName();
		ParametersHolder params = getGlobalParams(context);

		Iterator<Expression> iter = getExprs().iterator();
		while (iter.hasNext()) {
			Expression expr = iter.next();
			Object rsBean = context.getAttribute("");
			for (Variable variable : expr.getVariables()) {// variable:表达式中的变量
				switch (variable.getType()) {
				case var: {
					String varKey = Expression.parseVarKey(variable.getKey());

					if ((params != null) && (params.exist(varKey))) {
						variable.setValue(params.get(varKey));
					} else if (SystemVariablesManager.exist(packName, varKey)) {
						Object value = SystemVariablesManager.getValue(packName, varKey);
						variable.setValue(value);
					}
					break;
				}
				case ds_val:
					if (replaceDS) {
						ReportDefine defRule = (ReportDefine) context.getAttribute("tmpleFile",
								IContext.ContextScope.local);

						Expression.DatasetDefine ed = Expression.parseDataset(variable.getKey());
						Object value = null;
						try {
							SqlExpressionDefine target = ((ReportDefine) context.getAttribute("tmpleFile"))
									.getSqlExpressionMan().getQuerySql(ed.name, params.getParamsMap());
							if (target == null) {
								throw new BicenterException("数据集" + ed.name + "未定义");
							} else {
								List<Object> sqlArgs = new ArrayList<Object>();
								String sql = target.getExprStr().getText(params, sqlArgs);
								QueryTemplate temp = new QueryTemplate();
								Map<?, ?> resultMap = (Map<?, ?>) temp.doQuery(defRule.getPackageName(),
										target.getDataSrcName(), sql, new MapHandler(), sqlArgs.toArray());
								if (resultMap != null) {
									if (resultMap.containsKey(ed.field))
										value = resultMap.get(ed.field);
									else {
										throw new BicenterException("字段：" + ed.field + "不存在");
									}
									if (value == null)
										value = "";
								} else
									value = "";
							}
						} catch (Exception ex) {
							value = "{Err(" + ex.getMessage() + ")}";
						}
						variable.setValue(value);
					}
					break;

				case request: {
					String requestKey = Expression.parseRequestSessionKey(variable.getKey());
					Object requestValue = context.getRequestParameter(requestKey);
					variable.setValue(requestValue);
					break;
				}
				case session: {
					String sessionKey = Expression.parseRequestSessionKey(variable.getKey());
					if (ObjectUtil.isCallExpr(sessionKey)) {
						int idx = sessionKey.indexOf(".");
						if (idx > 0) {
							String attributeName = sessionKey.substring(0, idx);
							Object sessionValue = context.getSessionParameter(attributeName);
							if (sessionValue != null) {
								try {
									Object ret = ObjectUtil.callMethods(sessionKey, sessionValue);
									variable.setValue(ret);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					} else {
						Object sessionValue = context.getSessionParameter(sessionKey);
						variable.setValue(sessionValue);
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}

	private static ReportDefine getTemplateDefine(IContext context) {
		return (ReportDefine) context.getAttribute("tmpleFile");
	}

	private static ParametersHolder getGlobalParams(IContext context) {
		return (ParametersHolder) context.getAttribute("globleParams");
	}

	/*
	 * 解析字符串中的表达式
	 */
	public static ExpressionString parse(String content) {
		ExpressionString ret = new ExpressionString();
		ret.origin = content;
		String[] expressions = Expression.parseExpressionDefs(content);
		if (expressions.length > 0) {
			ret.exprs = new ArrayList<Expression>(expressions.length);
			String newContent = content;
			int argIndex = 0;
			HashSet<String> exprStrs = new HashSet<String>();
			for (String strExpr : expressions) {
				try {
					if (!exprStrs.contains(strExpr)) {
						String newExpr = convertSyntax(strExpr);
						ret.exprs.add(Expression.parse(newExpr));
						exprStrs.add(strExpr);
						newContent = newContent.replace(strExpr,
								String.format("--leftlxj%drightlxj--", argIndex++));
					}
				} catch (Exception e) {
					newContent = newContent.replace(strExpr, String.format("{#Err(%s)}", e.getMessage()));
				}
			}
			ret.pattern = newContent.replace("'", "''").replace("{", "'{'").replace("}", "'}'")
					.replace("--leftlxj", "{").replace("rightlxj--", "}");
		}
		return ret;
	}

	public static String convertSyntax(String in) {
		String[] rundateEntries = StringUtil.greps(in, "rundate[(][^)(]*[)]", true, false);
		for (String entry : rundateEntries) {
			String tmp = entry.toLowerCase().replace("rundate", "").replace("(", "").replace(")", "").trim();
			if (tmp.length() > 0) {
				if (!tmp.startsWith("\"")) {
					tmp = "\"" + tmp + "\"";
				}
				in = in.replace(entry, String.format("calcDate(var.rundate,%s)", tmp));
			} else {
				in = in.replace(entry, "var.rundate");
			}
		}
		return in;
	}
}
