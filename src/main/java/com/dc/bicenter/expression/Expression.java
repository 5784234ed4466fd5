/*
 * Parses report template expressions into a node tree plus a table of variables keyed by their
 * canonical text, and evaluates the tree once callers have filled those variables. parse keeps the
 * Parser's variable map and derives the required keys from the root; isReady and getValue check
 * only those keys before root.eval reads the map. substitute and the copy constructor build a
 * fresh variable map through copyVariable, which also carries the variables nested in
 * collection-field conditions, while the node tree is shared. The static helpers find ${...} spans
 * in text, normalise var, request and session keys, and parse one key into a single typed
 * definition.
 */
package com.dc.bicenter.expression;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 报表模板中的表达式：${...} 中的内容、Excel 公式、hideIf 条件、选择器和校验规则。
 * <p>
 * 表达式中的变量由调用方赋值：遍历 getVariables()，按 getType() 与 getKey() 取值后 setValue，
 * 再用 isReady() / getValue() 求值。语法见 README 的模板一节。
 */
public class Expression implements Serializable {
	private static final long serialVersionUID = 1L;

	private String original;
	/**
	 * The copy constructor shares this tree with its source; substitute obtains a separate tree
	 * from root.substitute.
	 */
	private Node root;
	/** 变量表，key -> 变量，按首次出现的顺序；含集合字段条件中内嵌的变量 */
	private LinkedHashMap<String, Variable> variables;
	/** 求值所需的变量 key */
	private Set<String> required;

	private Expression() {
	}

	/** 深拷贝：变量（及其值）各自独立 */
	public Expression(Expression other) {
		this.original = other.original;
		// The tree and the unmodifiable required-key set are shared with other; only the variables
		// are copied, so setting a value on the copy leaves other untouched.
		this.root = other.root;
		this.required = other.required;
		this.variables = new LinkedHashMap<String, Variable>();
		// copyVariable skips keys already in the new map, so a nested variable first reached
		// through a collection field is not copied a second time.
		for (Variable v : other.variables.values())
			copyVariable(v, other.variables, this.variables);
	}

	// ---------------- 解析 ----------------

	/**
	 * 解析表达式。可以是整个 ${...}，也可以是不带 ${} 的表达式文本。
	 * 
	 * @throws ParseException 语法错误
	 * @throws TokenMgrError 词法错误（非法字符、未结束的字符串）
	 */
	public static Expression parse(String text) throws ParseException {
		// A null text throws ParseException here instead of reaching Parser.
		if (text == null)
			throw new ParseException("表达式为空");
		Parser parser = new Parser(text);
		Expression e = new Expression();
		e.original = text;
		e.root = parser.parseAll();
		e.variables = parser.vars;
		e.required = requiredKeys(e.root);
		return e;
	}

	private static Set<String> requiredKeys(Node root) {
		Set<String> keys = new LinkedHashSet<String>();
		// collectRequired adds keys in tree order; the LinkedHashSet drops repeats, so getValue
		// reports each missing key once.
		root.collectRequired(keys);
		return Collections.unmodifiableSet(keys);
	}

	/**
	 * 文本中所有 ${...} 表达式，原样、按出现顺序（与 CellValueSetter.BoundPattern 一致：
	 * 双引号字符串中可以有 } 和 \"，字符串外可以用 \} ）。没有时返回空数组。
	 */
	public static String[] parseExpressionDefs(String content) {
		List<String> defs = new ArrayList<String>();
		if (content == null)
			return new String[0];
		int n = content.length();
		int from = 0;
		while (true) {
			int start = content.indexOf("${", from);
			if (start < 0)
				break;
			// When a ${ has no valid end, the search restarts one character after it, so a later
			// ${ inside the broken span can still match. Example: for a ${x} b ${"}"} the result
			// is ${x} and ${"}"}, because the } inside quotes does not end the second span.
			int end = scanBound(content, start + 2);
			if (end < 0) {
				from = start + 1;
				continue;
			}
			defs.add(content.substring(start, end + 1));
			from = end + 1;
			if (from >= n)
				break;
		}
		return defs.toArray(new String[defs.size()]);
	}

	/** 从 ${ 之后扫描到结束的 }，返回其下标；不成立时返回 -1 */
	private static int scanBound(String s, int k) {
		// Returns on the first bare }. Outside strings a backslash counts only before }, and any
		// other backslash makes the span invalid; inside a double-quoted string a backslash skips
		// the next character, so \" does not close it. An unclosed string or a missing } gives -1.
		int n = s.length();
		while (k < n) {
			char c = s.charAt(k);
			if (c == '}')
				return k;
			if (c == '\\') {
				if (k + 1 < n && s.charAt(k + 1) == '}') {
					k += 2;
					continue;
				}
				return -1;
			}
			if (c == '"') {
				k++;
				while (k < n && s.charAt(k) != '"') {
					if (s.charAt(k) == '\\' && k + 1 < n)
						k++;
					k++;
				}
				if (k >= n)
					return -1;
			}
			// Also steps past the closing quote where the string loop stopped.
			k++;
		}
		return -1;
	}

	/** var.userId、var[userId]、$userId -> userId */
	public static String parseVarKey(String key) {
		if (key == null)
			return null;
		// After trimming, the $ form also goes through stripPrefix, so $userId becomes userId and
		// var['userId'] becomes userId as well.
		String k = key.trim();
		if (k.startsWith("$"))
			k = k.substring(1);
		return stripPrefix(k, "var");
	}

	/** request.x -> x；session.user.getOrg() -> user.getOrg() */
	public static String parseRequestSessionKey(String key) {
		if (key == null)
			return null;
		String k = key.trim();
		// The prefix test ignores case; a key such as requestId starts with request but has no .
		// or [ after it, so stripPrefix returns it unchanged.
		String lower = k.toLowerCase();
		if (lower.startsWith("request"))
			return stripPrefix(k, "request");
		if (lower.startsWith("session"))
			return stripPrefix(k, "session");
		return k;
	}

	/**
	 * Strips prefix. or prefix[name] ignoring case. In the bracket form a name in matching single
	 * or double quotes is unquoted and the text after ] is kept, e.g. session["user"].getOrg()
	 * gives user.getOrg(); any other key comes back as given.
	 */
	private static String stripPrefix(String k, String prefix) {
		String lower = k.toLowerCase();
		if (lower.startsWith(prefix + "."))
			return k.substring(prefix.length() + 1).trim();
		if (lower.startsWith(prefix + "[")) {
			// The first ] closes the name.
			int close = k.indexOf(']');
			if (close > 0) {
				String name = k.substring(prefix.length() + 1, close).trim();
				if (name.length() >= 2 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("'") && name.endsWith("'")))
					name = name.substring(1, name.length() - 1);
				return name + k.substring(close + 1);
			}
		}
		return k;
	}

	/** 数据集字段 q1.FIELD（也接受 ds.q1.FIELD、q1!FIELD）；不是数据集字段时返回 null */
	public static DatasetDefine parseDataset(String key) {
		// Null when the key fails to parse, is more than a lone variable, or is a variable of
		// another type; otherwise a new DatasetDefine with the parsed name and field.
		Variable v = keyVariable(key, Variable.Type.ds_val);
		if (v == null)
			return null;
		DatasetDefine d = (DatasetDefine) v.def;
		return new DatasetDefine(d.name, d.field);
	}

	/** 集合字段 ds!(col=value,...)field；每次返回新的定义，内嵌变量均未赋值 */
	public static ContextFreeDatasetDefine parseContextFreeDataset(String key) {
		Variable v = keyVariable(key, Variable.Type.context_free_ds_val);
		return v == null ? null : (ContextFreeDatasetDefine) v.def;
	}

	/** 数据集聚合 aggrSum(q1.FIELD)、count(q1) */
	public static DatasetAggrDefine parseDatasetAggr(String key) {
		Variable v = keyVariable(key, Variable.Type.ds_func);
		if (v == null)
			return null;
		DatasetAggrDefine d = (DatasetAggrDefine) v.def;
		return new DatasetAggrDefine(d.aggrFunc, d.name, d.field);
	}

	/** 分组聚合 groupAggrSum(q1.FIELD[, 分组字段...]) */
	public static DatasetGroupAggrDefine parseDatasetGroupAggr(String key) {
		Variable v = keyVariable(key, Variable.Type.ds_group_func);
		if (v == null)
			return null;
		DatasetGroupAggrDefine d = (DatasetGroupAggrDefine) v.def;
		// groupFields is copied into a new list; null stays null.
		return new DatasetGroupAggrDefine(d.name, d.field, d.aggrFunc, d.groupFields == null ? null : new ArrayList<String>(d.groupFields));
	}

	/** 字典 dict(字典名, 键[, 取值字段]) */
	public static DictionaryDefine parseDictionary(String key) {
		Variable v = keyVariable(key, Variable.Type.dictionary);
		return v == null ? null : (DictionaryDefine) v.def;
	}

	/** 引用报表的单元格 [引用名称]!B5 */
	public static RefReportCellDefine parseRefReportCell(String key) {
		Variable v = keyVariable(key, Variable.Type.report_ref);
		return v == null ? null : (RefReportCellDefine) v.def;
	}

	/** 把 key 当作表达式解析，是单个所给类型的变量时返回它（新解析的，未赋值） */
	private static Variable keyVariable(String key, Variable.Type type) {
		if (key == null)
			return null;
		// Parse and lexical errors both map to null, as does a key that parses to more than a
		// single reference, e.g. q1.A + 1.
		try {
			Parser parser = new Parser(key);
			Node root = parser.parseAll();
			if (root instanceof Node.Ref) {
				Variable v = parser.vars.get(((Node.Ref) root).key);
				if (v.getType() == type)
					return v;
			}
		} catch (ParseException e) {
			// 不是合法的 key
		} catch (TokenMgrError e) {
			// 不是合法的 key
		}
		return null;
	}

	// ---------------- 实例 ----------------

	/** 所有变量（含函数参数和集合字段条件中的），每个 key 一个 */
	public List<Variable> getVariables() {
		// The list is new but holds this expression's own Variable objects, so setValue on them
		// feeds isReady and getValue.
		return new ArrayList<Variable>(variables.values());
	}

	/** 按 key 取变量，key 也可以是非规范写法（如 var[x]）；没有时返回 null */
	public Variable getVariable(String key) {
		if (key == null)
			return null;
		// The canonical key is tried first; otherwise the key is parsed and, if it is a lone
		// reference, that reference's canonical key is looked up. Parse errors give null.
		Variable v = variables.get(key);
		if (v == null) {
			try {
				Parser parser = new Parser(key);
				Node root = parser.parseAll();
				if (root instanceof Node.Ref)
					v = variables.get(((Node.Ref) root).key);
			} catch (ParseException e) {
				// 忽略
			} catch (TokenMgrError e) {
				// 忽略
			}
		}
		return v;
	}

	/** 求值所需的变量都已赋值（没有变量时为 true） */
	public boolean isReady() {
		// Only required keys are checked; with no variables the set is empty and the loop returns
		// true at once.
		for (String key : required) {
			if (!variables.get(key).isSet())
				return false;
		}
		return true;
	}

	/**
	 * 求值。
	 * 
	 * @throws NotReadyException 有变量未赋值
	 * @throws ArithmeticException 除数为零
	 */
	public Object getValue() throws NotReadyException {
		List<String> missing = new ArrayList<String>();
		// Gathers every missing key so the message names all of them, not only the first.
		for (String key : required) {
			if (!variables.get(key).isSet())
				missing.add(key);
		}
		if (!missing.isEmpty())
			throw new NotReadyException("表达式 " + this + " 中的变量未赋值：" + missing);
		return root.eval(variables);
	}

	/** 部分求值：已赋值的变量换成常量，返回新的表达式（本表达式不变） */
	public Expression substitute() throws ParseException {
		Expression e = new Expression();
		e.variables = new LinkedHashMap<String, Variable>();
		// root.substitute reads values from this map and fills e.variables for the new tree;
		// required keys and original are then derived from that tree, so original is the canonical
		// text rather than the input.
		e.root = root.substitute(variables, e.variables);
		e.required = requiredKeys(e.root);
		e.original = e.root.toString();
		return e;
	}

	@Override
	public Expression clone() {
		return new Expression(this);
	}

	/** 解析时的原文 */
	public String getOriginal() {
		return original;
	}

	/** 规范写法，可再解析 */
	@Override
	public String toString() {
		return root.toString();
	}

	/** 把变量 v（scope 中的）复制到 newScope；集合字段连同其内嵌变量一起复制 */
	static Variable copyVariable(Variable v, Map<String, Variable> scope, Map<String, Variable> newScope) {
		// Memoised by key in newScope, so variables that are shared or nested are copied once and
		// every condition points at the same copy.
		Variable copy = newScope.get(v.getKey());
		if (copy != null)
			return copy;
		// Nested condition variables are copied first, from the definition's own scope, so the
		// rebound definition finds them in newScope.
		if (v.def instanceof ContextFreeDatasetDefine) {
			ContextFreeDatasetDefine def = (ContextFreeDatasetDefine) v.def;
			for (Cond c : def.conditions) {
				if (c.refKey != null) {
					Variable nested = def.scope.get(c.refKey);
					if (nested != null)
						copyVariable(nested, def.scope, newScope);
				}
			}
			ContextFreeDatasetDefine newDef = def.rebind(newScope);
			copy = new Variable(v.getType(), v.getKey(), newDef);
			Object value = v.getValue();
			// A value that is the definition itself is replaced by newDef, so the copy reads its
			// conditions from newScope.
			copy.setValue(value instanceof ContextFreeDatasetDefine ? newDef : value);
		} else {
			copy = new Variable(v.getType(), v.getKey(), v.def);
			Object value = v.getValue();
			// A list value gets a new ArrayList with the same elements; other values and
			// non-collection definitions are shared with the source.
			copy.setValue(value instanceof List ? new ArrayList<Object>((List<?>) value) : value);
		}
		newScope.put(copy.getKey(), copy);
		return copy;
	}

	// ---------------- 定义 ----------------

	/** 数据集字段 name.field */
	public static class DatasetDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public String field;

		DatasetDefine(String name, String field) {
			this.name = name;
			this.field = field;
		}
	}

	/** 数据集聚合：aggrFunc 如 aggrSum、count，"$" + aggrFunc 即 freereport.FunctionUtil 中的函数名 */
	public static class DatasetAggrDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		public String aggrFunc;
		public String name;
		public String field;

		DatasetAggrDefine(String aggrFunc, String name, String field) {
			this.aggrFunc = aggrFunc;
			this.name = name;
			this.field = field;
		}
	}

	/** 分组聚合：aggrFunc 如 AggrSum、Count（"$group" + aggrFunc）；groupFields 为 null 时取最细的分组 */
	public static class DatasetGroupAggrDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public String field;
		public String aggrFunc;
		public List<String> groupFields;

		DatasetGroupAggrDefine(String name, String field, String aggrFunc, List<String> groupFields) {
			this.name = name;
			this.field = field;
			this.aggrFunc = aggrFunc;
			this.groupFields = groupFields;
		}
	}

	/** 字典引用：getKey() 为键的来源（var.x、ds.q1.FIELD 等）或常量键 */
	public static class DictionaryDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String key;
		private final String name;
		private final String valField;

		DictionaryDefine(String key, String name, String valField) {
			this.key = key;
			this.name = name;
			this.valField = valField;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		/** 取值字段，未指定时为 null（取字典的名称字段） */
		public String getValField() {
			return valField;
		}
	}

	/** 引用报表的单元格：引用名称与单元格（模板坐标，如 B5） */
	public static class RefReportCellDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String refName;
		private final String cell;

		RefReportCellDefine(String refName, String cell) {
			this.refName = refName;
			this.cell = cell;
		}

		public String getRefName() {
			return refName;
		}

		public String getCell() {
			return cell;
		}
	}

	/** 集合字段的一个条件：常量值 literal，或引用变量 refKey（dataset 为其数据集名） */
	static final class Cond implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * getConditions and key treat a non-null refKey as a variable reference and otherwise use
		 * literal.
		 */
		final String column;
		final String literal;
		final String refKey;
		final String dataset;

		Cond(String column, String literal, String refKey, String dataset) {
			this.column = column;
			this.literal = literal;
			this.refKey = refKey;
			this.dataset = dataset;
		}
	}

	/**
	 * 集合字段 resultSet!(col=value, ...)valueField：在结果集中找满足条件的记录，取 valueField 的值。
	 * 条件的值可以是常量，也可以引用变量（参数、其它数据集的字段），后者在 getNotSetVariables() 中列出。
	 */
	public static class ContextFreeDatasetDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String resultSetName;
		private final List<Cond> conditions;
		private final String valueField;
		/** 所属表达式的变量表 */
		private final Map<String, Variable> scope;

		ContextFreeDatasetDefine(String resultSetName, List<Cond> conditions, String valueField, Map<String, Variable> scope) {
			this.resultSetName = resultSetName;
			// The conditions are copied into an unmodifiable list, so rebind and substitute can
			// pass the same Cond objects on.
			this.conditions = Collections.unmodifiableList(new ArrayList<Cond>(conditions));
			this.valueField = valueField;
			// scope is kept by reference, so values set later on the owning expression's variables
			// show up in getConditions and getNotSetVariables.
			this.scope = scope;
		}

		ContextFreeDatasetDefine rebind(Map<String, Variable> newScope) {
			return new ContextFreeDatasetDefine(resultSetName, conditions, valueField, newScope);
		}

		/** 已赋值的内嵌变量换成常量（字符串、数值、布尔值），其余内嵌变量复制到 newScope */
		ContextFreeDatasetDefine substitute(Map<String, Variable> newScope) {
			// Example: a condition ORG=var.org with var.org set to the string 01 becomes a literal
			// condition with text 01; a Date value or an unset variable keeps the reference and
			// copies the variable into newScope.
			List<Cond> conds = new ArrayList<Cond>();
			for (Cond c : conditions) {
				if (c.refKey == null) {
					conds.add(c);
					continue;
				}
				Variable v = scope.get(c.refKey);
				Object value = v == null ? null : v.getValue();
				if (v != null && v.isSet() && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
					conds.add(new Cond(c.column, Values.toText(value), null, null));
				} else {
					if (v != null)
						copyVariable(v, scope, newScope);
					conds.add(c);
				}
			}
			return new ContextFreeDatasetDefine(resultSetName, conds, valueField, newScope);
		}

		/** 规范写法，即其变量的 key */
		String key() {
			// Shape: name!(col=ref-or-quoted-literal,...)field, with columns and the value field
			// printed through Parser.printName.
			StringBuilder sb = new StringBuilder(resultSetName).append("!(");
			for (int k = 0; k < conditions.size(); k++) {
				Cond c = conditions.get(k);
				if (k > 0)
					sb.append(',');
				sb.append(Parser.printName(c.column)).append('=');
				sb.append(c.refKey != null ? c.refKey : Node.quote(c.literal));
			}
			return sb.append(')').append(Parser.printName(valueField)).toString();
		}

		/** 条件中尚未赋值的变量（每次调用重新计算） */
		public Collection<Variable> getNotSetVariables() {
			// A set, so a variable used by several conditions is listed once; references with no
			// entry in scope are skipped.
			Set<Variable> result = new LinkedHashSet<Variable>();
			for (Cond c : conditions) {
				if (c.refKey != null) {
					Variable v = scope.get(c.refKey);
					if (v != null && !v.isSet())
						result.add(v);
				}
			}
			return result;
		}

		public String getResultSetName() {
			return resultSetName;
		}

		/** 条件中引用的数据集名（小写） */
		public Collection<String> getEmbedExpandQuery() {
			// Lower-cased and deduplicated, in condition order.
			Set<String> result = new LinkedHashSet<String>();
			for (Cond c : conditions) {
				if (c.dataset != null)
					result.add(c.dataset.toLowerCase());
			}
			return result;
		}

		/** 取值字段 */
		public String getValueField() {
			return valueField;
		}

		/** 条件：字段名 -> 期望值（常量为字符串，引用变量时为变量的当前值，未赋值为 null） */
		public List<Map.Entry<String, Object>> getConditions() {
			List<Map.Entry<String, Object>> list = new ArrayList<Map.Entry<String, Object>>();
			for (Cond c : conditions) {
				// Each call builds a new list of immutable entries from the variables' current
				// values.
				Object value = c.literal;
				if (c.refKey != null) {
					Variable v = scope.get(c.refKey);
					value = v != null && v.isSet() ? v.getValue() : null;
				}
				list.add(new AbstractMap.SimpleImmutableEntry<String, Object>(c.column, value));
			}
			return list;
		}

		@Override
		public String toString() {
			return key();
		}
	}
}
