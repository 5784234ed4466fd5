/*
 * Stores named query definitions and pre-run definitions whose text is parsed into expressions. It
 * chooses among same-named alternatives by evaluating each selector as a boolean expression over
 * the request parameters. Before returning the chosen query, it checks that query's plain
 * variables for injection risk. On top of getQuerySql it builds the name-to-query map and resolves
 * dataset dependencies, either direct ones or transitive ones through a depth-first walk.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.util.SqlUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlExpressionManager implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until the first addPreSql call; getPreSqls returns an empty list in that case.
	 */
	private List<SqlExpressionDefine> preSqls;
	private List<SqlExpressionDefine> querySqls = new LinkedList<SqlExpressionDefine>();

	public SqlExpressionManager() {
	}

	/**
	 * Query definitions are copied one by one; preSqls is shared with the source manager.
	 */
	public SqlExpressionManager(SqlExpressionManager d) {
		this.preSqls = d.preSqls;
		for (SqlExpressionDefine v : d.querySqls) {
			this.querySqls.add(new SqlExpressionDefine(v));
		}
	}

	public void addQuerySql(SqlExpressionDefine query) {
		this.querySqls.add(query);
	}

	public void addPreSql(SqlExpressionDefine pre) {
		if (this.preSqls == null)
			this.preSqls = new LinkedList<SqlExpressionDefine>();
		this.preSqls.add(pre);
	}

	public boolean containGroupDefine() {
		for (SqlExpressionDefine sd : this.querySqls) {
			if (sd.getGroupDefines().size() > 0)
				return true;
		}

		return false;
	}

	public String[] getQuerySqlNames() {
		Set<String> names = new HashSet<String>();
		for (SqlExpressionDefine query : this.querySqls) {
			names.add(query.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Each name is resolved with getQuerySql, so a name with no matching alternative makes the
	 * whole call throw, and every returned query has passed the injection check.
	 */
	public Map<String, SqlExpressionDefine> getQuerys(
			Map<String, String> parameters) {
		Map<String, SqlExpressionDefine> qs = new LinkedHashMap<String, SqlExpressionDefine>();
		for (String name : this.getQuerySqlNames()) {
			SqlExpressionDefine q = this.getQuerySql(name, parameters);
			qs.put(name, q);
		}
		return qs;
	}

	public List<SqlExpressionDefine> getPreSqls(Map<String, String> parameters) {
		List<SqlExpressionDefine> sqls = new LinkedList<SqlExpressionDefine>();

		if (this.preSqls == null) {
			return sqls;
		}
		for (SqlExpressionDefine p : this.preSqls) {
			if (this.matchSelector(p.getSelector(), parameters)) {
				sqls.add(p);
			}
		}
		return sqls;
	}

	/**
	 * A name match with no selector is kept as the fallback unless a later one replaces it, and
	 * the first match whose selector evaluates to true wins at once.
	 */
	public SqlExpressionDefine getQuerySql(String name, Map<String, String> parameters) {
		SqlExpressionDefine sql = null;
		for (SqlExpressionDefine sd : this.querySqls) {
			if (!sd.getName().equalsIgnoreCase(name))
				continue;

			String selector = sd.getSelector();
			if (StringUtil.isNullOrBlank(selector)) {
				sql = sd;
			} else if (this.matchSelector(selector, parameters)) {
				sql = sd;
				break;
			}
		}
		if (sql != null) {
			checkInjectRisk(sql, parameters);
			return sql;
		} else {
			throw new BicenterException(String.format("没有定义名为：%s 的查询！", name));
		}
	}

	/**
	 * Only var-type variables are checked, each against the parameter stored under the name
	 * parseVarKey gives; dataset variables are not looked up. Null parameters skip the check
	 * entirely.
	 */
	private void checkInjectRisk(SqlExpressionDefine sql,
			Map<String, String> parameters) {
		if (parameters != null) {
			for (Variable v : sql.getVariables().values()) {
				if (v.getType() == Variable.Type.var) {
					String varName = Expression.parseVarKey(v.getKey());
					String p = parameters.get(varName);
					if (SqlUtil.hasInjectRisk(p)) {
						throw new BicenterException(String.format(
								"条件参数 %s 中含有sql注入攻击代码！", v.getKey()));
					}
				}
			}
		}
	}

	public String[] getQueryDepends(String name, Map<String, String> parameters) {
		LinkedList<String> depends = new LinkedList<String>();
		collectDepends(name, parameters, depends);
		return depends.toArray(new String[depends.size()]);
	}

	/**
	 * Returns direct dependencies only, lowercased and deduplicated in the order they are first
	 * seen.
	 */
	public String[] getQueryImmediatelyDepends(String name,
			Map<String, String> parameters) {
		LinkedList<String> depends = new LinkedList<String>();

		SqlExpressionDefine sd = this.getQuerySql(name, parameters);
		for (String d : sd.getDepends()) {
			if (!depends.contains(d.toLowerCase())) {
				depends.add(d.toLowerCase());
			}
		}
		return depends.toArray(new String[depends.size()]);
	}

	/**
	 * Walks depth-first, and each new lowercased name is added before recursing, so a cycle stops
	 * once it returns to a name already listed. Example: a uses b and b uses c gives [b, c].
	 */
	private void collectDepends(String sqlName,
			Map<String, String> parameters, List<String> depends) {
		SqlExpressionDefine sd = this.getQuerySql(sqlName, parameters);
		for (String d : sd.getDepends()) {
			if (!depends.contains(d.toLowerCase())) {
				depends.add(d.toLowerCase());
				collectDepends(d, parameters, depends);
			}
		}
	}

	/**
	 * The selector goes to the calculation engine with a copy of the parameters as its variables;
	 * any result that is not a Boolean is rejected.
	 */
	private boolean matchSelector(String selector,
			Map<String, String> parameters) {
		if (StringUtil.isNullOrBlank(selector) || parameters == null)
			return true;
		if (selector.trim().length() <= 0)
			return true;

		CalculateEngine calc = CalculateEngine.getEngine(null);
		Object result = calc.calculate(selector,
				new HashMap(parameters));
		if (result instanceof Boolean) {
			return (Boolean) result;
		} else {
			throw new BicenterException(String.format("‘%s’ 不是布尔表达式！", selector));
		}
	}
}
