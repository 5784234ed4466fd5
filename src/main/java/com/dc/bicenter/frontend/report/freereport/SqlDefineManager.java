/*
 * Holds a report's named query definitions and optional pre-run definitions, and picks among
 * same-named alternatives by checking selector conditions against request parameters. Definitions
 * are registered with addQuerySql and addPreSql. The setExpand, addGroupDefine and setAfterExpand
 * methods then configure every query whose name matches, ignoring case. getQuerySql and getPreSqls
 * both filter through matchSelector, which parses a selector written as $name==value, $name!=value
 * or $name=value.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.result.Coordinate;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlDefineManager implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until the first addPreSql call; getPreSqls treats null as an empty list.
	 */
	private List<SqlDefine> preSqls;
	private List<SqlDefine> querySqls = new LinkedList<SqlDefine>();

	public SqlDefineManager() {
	}

	/**
	 * Each query definition is copied through its own copy constructor, while preSqls becomes the
	 * same list object as the source's.
	 */
	public SqlDefineManager(SqlDefineManager d) {
		this.preSqls = d.preSqls;
		for (SqlDefine v : d.querySqls) {
			this.querySqls.add(new SqlDefine(v));
		}
	}

	public void addQuerySql(SqlDefine query) {
		this.querySqls.add(query);
	}

	public void addPreSql(SqlDefine pre) {
		if (this.preSqls == null)
			this.preSqls = new LinkedList<SqlDefine>();
		this.preSqls.add(pre);
	}

	/**
	 * Applies to every query with this name, so all same-named alternatives get the same
	 * expansion; an unknown name changes nothing.
	 */
	public void setExpand(String sqlName, String dir, Coordinate<Integer> topLeft, Coordinate<Integer> bottomRight,
			boolean lineBreak) {
		for (SqlDefine q : this.querySqls) {
			if (q.getName().equalsIgnoreCase(sqlName)) {
				q.setExpand(dir, topLeft, bottomRight, lineBreak);
			}
		}
	}

	public void setExpand(String sqlName, ExpandDefine expandDefine) {
		for (SqlDefine q : this.querySqls) {
			if (q.getName().equalsIgnoreCase(sqlName)) {
				q.setExpand(expandDefine);
			}
		}
	}

	public void addGroupDefine(String sqlName, RowsetGroupDefine group) {
		for (SqlDefine q : this.querySqls) {
			if (q.getName().equalsIgnoreCase(sqlName)) {
				q.addGroupDefine(group);
			}
		}
	}

	public void setAfterExpand(String sqlName, boolean isAfterExpand) {
		for (SqlDefine q : this.querySqls) {
			if (q.getName().equalsIgnoreCase(sqlName)) {
				q.setAfterExpand(isAfterExpand);
			}
		}
	}

	/**
	 * Names are deduplicated by exact string, so alternatives sharing a name appear once; the
	 * order follows HashSet iteration.
	 */
	public String[] getQuerySqlNames() {
		Set<String> names = new HashSet<String>();
		for (SqlDefine query : this.querySqls) {
			names.add(query.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	public List<SqlDefine> getPreSqls(Map<String, String> parameters) {
		List<SqlDefine> sqls = new LinkedList<SqlDefine>();

		if (this.preSqls == null) {
			return sqls;
		}
		for (SqlDefine p : this.preSqls) {
			if (this.matchSelector(p.getSelector(), parameters)) {
				sqls.add(p);
			}
		}
		return sqls;
	}

	/**
	 * A name match with no selector is kept as the fallback, and a later one replaces it, while
	 * the first match whose selector holds ends the search. Example: entries A (no selector) then
	 * A ($t==1) with t=1 return the second; with t=2 they return the first.
	 */
	public SqlDefine getQuerySql(String name, Map<String, String> parameters) {
		SqlDefine sql = null;
		for (SqlDefine sd : this.querySqls) {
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
			return sql;
		} else {
			throw new BicenterException(String.format("没有定义名为：%s 的查询！", name));
		}
	}

	public boolean containGroupDefine() {
		for (SqlDefine sd : this.querySqls) {
			if (sd.getGroupDefines().size() > 0)
				return true;
		}

		return false;
	}

	/**
	 * With null parameters or a blank selector every definition matches. Example: "$type == 'x'"
	 * splits on == into "$type" and "x" once quotes are stripped, the left side is resolved with
	 * the parameters, and the result is compared to x ignoring case.
	 */
	private boolean matchSelector(String selector, Map<String, String> parameters) {
		if (StringUtil.isNullOrBlank(selector) || parameters == null)
			return true;
		if (selector.trim().length() <= 0)
			return true;
		// The two-character operators are tried first so that == is not read as a single =.
		String op = StringUtil.grep(selector, "==|!=");
		if (StringUtil.isNullOrBlank(op))
			op = StringUtil.grep(selector, "=");

		if (StringUtil.isNullOrBlank(op))
			throw new BicenterException("查询定义中，参数选择项填写不符合规范，支持语法为 $变量名==值  或   $变量名!=值!");

		String[] cols = selector.split(op);
		if (cols.length < 2)
			throw new BicenterException("查询定义中，参数选择项填写不符合规范，支持语法为 $变量名==值  或   $变量名!=值!");

		String left = cols[0].trim();
		String right = cols[1].trim().replace("\"", "").replace("'", "");

		if (!left.startsWith("$"))
			throw new BicenterException("查询定义中，参数选择项填写不符合规范，支持语法为 $变量名==值  或   $变量名!=值!");

		left = ParametersSetter.setParameter(left, new ParametersHolder(null, parameters));

		// op is trimmed only after the split, so the comparisons below see the bare operator.
		op = op.trim();
		if (op.equals("==") || op.equals("=")) {
			if (left.equalsIgnoreCase(right)) {
				return true;
			}
		} else if (op.equals("!=")) {
			if (!left.equalsIgnoreCase(right)) {
				return true;
			}
		}

		return false;
	}
}
