/*
 * Turns Lexer's token list into a Node tree by recursive descent, with one method per precedence
 * level from parseOr down to parsePrimary. While parsing it collects every external reference it
 * meets into vars. Member, session, cell, range, dataset, aggregate, dict and report references
 * each become a RefInfo, are registered once per key, and appear in the tree as a Node.Ref holding
 * that key. The aggregate lookahead restores the cursor p on failure, so parseCall can fall back
 * to an ordinary call.
 */
package com.dc.bicenter.expression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dc.bicenter.expression.Lexer.Token;

/**
 * 递归下降的语法分析器。优先级由低到高：
 * or/|| ；and/&& ；not/! ；比较 == = != <> < <= > >= ；& ；+ - ；* / ；^ ；一元 - + ；基本项。
 */
final class Parser {
	/** 数据集聚合函数：小写名 -> 规范名 */
	private static final Map<String, String> DS_AGGR = names("aggrSum", "aggrCount", "count", "aggrAvg", "aggrMax", "aggrMin");
	/** 分组聚合函数：小写名 -> 规范名 */
	private static final Map<String, String> GROUP_AGGR = names("groupAggrSum", "groupAggrCount", "groupCount", "groupAggrAvg",
			"groupAggrMax", "groupAggrMin", "groupNextAggrFirstRow", "groupCurrentAggrFirstRow", "groupAggrFirstRow",
			"groupAggrLastRow", "groupAggrNextFirstRow", "groupAggrCurrentFirstRow", "groupAggrNo");

	private final List<Token> toks;
	private int p;
	/**
	 * Keeps insertion order and, for a repeated key, the first Variable registered;
	 * ContextFreeDatasetDefine receives this same map.
	 */
	final LinkedHashMap<String, Variable> vars = new LinkedHashMap<String, Variable>();

	private static Map<String, String> names(String... list) {
		Map<String, String> m = new HashMap<String, String>();
		for (String s : list)
			m.put(s.toLowerCase(), s);
		return m;
	}

	Parser(String text) {
		this.toks = new Lexer(text).tokenize();
	}

	/**
	 * Rejects an empty input and skips a leading '=' unless it is the only token, in which case
	 * parsePrimary rejects it. Any tokens left before EOF are an error.
	 */
	Node parseAll() throws ParseException {
		if (peek().kind == Token.EOF)
			throw new ParseException("表达式为空");
		// Excel 公式开头的 =
		if (peek().isOp("=") && peek(1).kind != Token.EOF)
			p++;
		Node n = parseOr();
		if (peek().kind != Token.EOF)
			throw unexpected(peek());
		return n;
	}

	// ---------------- 运算符 ----------------

	private Node parseOr() throws ParseException {
		Node n = parseAnd();
		// Each binary level loops to build a left-associative chain, so a or b or c becomes
		// or(or(a, b), c). Keywords match in any case but never with a $.
		while (isWord(peek(), "or") || peek().isOp("||")) {
			p++;
			n = new Node.Binary("or", n, parseAnd());
		}
		return n;
	}

	private Node parseAnd() throws ParseException {
		Node n = parseNot();
		while (isWord(peek(), "and") || peek().isOp("&&")) {
			p++;
			n = new Node.Binary("and", n, parseNot());
		}
		return n;
	}

	/**
	 * not recurses instead of looping, so not not x nests two Unary nodes. It binds looser than
	 * comparison, so not a = b means not (a = b).
	 */
	private Node parseNot() throws ParseException {
		if (isWord(peek(), "not") || peek().isOp("!")) {
			p++;
			return new Node.Unary("not", parseNot());
		}
		return parseCompare();
	}

	/**
	 * = and == both become "==", and != and <> become "!=". Comparisons chain left to right, so 1
	 * < 2 < 3 compares the result of 1 < 2 with 3.
	 */
	private Node parseCompare() throws ParseException {
		Node n = parseConcat();
		while (true) {
			Token t = peek();
			String op = null;
			if (t.kind == Token.OP) {
				if (t.text.equals("==") || t.text.equals("="))
					op = "==";
				else if (t.text.equals("!=") || t.text.equals("<>"))
					op = "!=";
				else if (t.text.equals("<") || t.text.equals("<=") || t.text.equals(">") || t.text.equals(">="))
					op = t.text;
			}
			if (op == null)
				return n;
			p++;
			n = new Node.Binary(op, n, parseConcat());
		}
	}

	private Node parseConcat() throws ParseException {
		Node n = parseAdditive();
		while (peek().isOp("&")) {
			p++;
			n = new Node.Binary("&", n, parseAdditive());
		}
		return n;
	}

	private Node parseAdditive() throws ParseException {
		Node n = parseMultiplicative();
		while (peek().isOp("+") || peek().isOp("-")) {
			String op = next().text;
			n = new Node.Binary(op, n, parseMultiplicative());
		}
		return n;
	}

	private Node parseMultiplicative() throws ParseException {
		Node n = parsePower();
		while (peek().isOp("*") || peek().isOp("/")) {
			String op = next().text;
			n = new Node.Binary(op, n, parsePower());
		}
		return n;
	}

	/** 与 Excel 一致：一元负号先于乘方，-2^2 = 4 */
	private Node parsePower() throws ParseException {
		Node n = parseUnary();
		while (peek().isOp("^")) {
			p++;
			n = new Node.Binary("^", n, parseUnary());
		}
		return n;
	}

	/**
	 * A minus on a numeric literal folds into the literal, so - - 5 becomes Lit(5) with no Unary
	 * nodes; a unary plus is dropped.
	 */
	private Node parseUnary() throws ParseException {
		if (peek().isOp("-")) {
			p++;
			Node operand = parseUnary();
			if (operand instanceof Node.Lit && ((Node.Lit) operand).value instanceof BigDecimal)
				return new Node.Lit(((BigDecimal) ((Node.Lit) operand).value).negate());
			return new Node.Unary("-", operand);
		}
		if (peek().isOp("+")) {
			p++;
			return parseUnary();
		}
		return parsePrimary();
	}

	private Node parsePrimary() throws ParseException {
		Token t = peek();
		switch (t.kind) {
		case Token.NUMBER:
			p++;
			return new Node.Lit(new BigDecimal(t.text));
		case Token.STRING:
			p++;
			return new Node.Lit(t.text);
		// ${ ... } parses like parentheses but must close with }.
		case Token.EMBED: {
			p++;
			Node n = parseOr();
			expectOp("}");
			return n;
		}
		case Token.BRACKET:
			p++;
			return parseReportRef(t);
		case Token.IDENT:
			return parseIdent();
		case Token.OP:
			if (t.isOp("(")) {
				p++;
				Node n = parseOr();
				expectOp(")");
				return n;
			}
			break;
		default:
			break;
		}
		throw unexpected(t);
	}

	// ---------------- 变量与函数 ----------------

	private static final class RefInfo {
		/**
		 * key is the canonical text used both as the vars key and in Node.Ref. def carries
		 * definition objects for dataset, aggregate, dictionary and report references and is null
		 * for the rest.
		 */
		final Variable.Type type;
		final String key;
		final Object def;

		RefInfo(Variable.Type type, String key, Object def) {
			this.type = type;
			this.key = key;
			this.def = def;
		}
	}

	/**
	 * Only the first occurrence of a key creates a Variable, but every use gets its own Ref node.
	 */
	private Node register(RefInfo r) {
		if (!vars.containsKey(r.key))
			vars.put(r.key, new Variable(r.type, r.key, r.def));
		return new Node.Ref(r.key);
	}

	/**
	 * Any identifier before ( is a call, even with a $. Without a $, true and false become Boolean
	 * literals and bare and/or/not are rejected; $true is an ordinary variable.
	 */
	private Node parseIdent() throws ParseException {
		Token t = next();
		if (peek().isOp("("))
			return parseCall(t);
		if (!t.dollar) {
			String lower = t.text.toLowerCase();
			if (lower.equals("true") || lower.equals("false"))
				return new Node.Lit(Boolean.valueOf(lower));
			if (lower.equals("and") || lower.equals("or") || lower.equals("not"))
				throw unexpected(t);
		}
		return register(parseReference(t, false));
	}

	/**
	 * 标识符 t 开始的引用。inCondition 为 true 时（集合字段条件的值）不接受单元格与集合字段，
	 * 裸名称返回 null，由调用方按字面量处理。
	 */
	private RefInfo parseReference(Token t, boolean inCondition) throws ParseException {
		// The forms are tried in order: var/request member, session chain, $a.b, ds.name.field,
		// name.field, name!..., then a bare cell or a plain variable. For example, q.amt gives
		// ds_val q.amt and B5 gives a cell.
		String name = t.text;
		String lower = name.toLowerCase();
		Token nx = peek();
		boolean member = nx.isOp(".") || nx.kind == Token.BRACKET;
		// var and request need a following . or [..]; a bare var falls through to the variable
		// var.var.
		if (!t.dollar && member && (lower.equals("var") || lower.equals("request"))) {
			String sub = parseMember();
			return new RefInfo(lower.equals("var") ? Variable.Type.var : Variable.Type.request, memberKey(lower, sub), null);
		}
		if (!t.dollar && member && lower.equals("session"))
			return parseSession();
		// The collected name keeps its dots, and memberKey brackets it because a dot is not an
		// identifier character, so $a.b becomes var[a.b].
		if (t.dollar && nx.isOp(".") && (peek(1).kind == Token.IDENT || peek(1).kind == Token.NUMBER)) {
			// 校验规则中的旧写法：$a.b 是参数 a.b
			StringBuilder sb = new StringBuilder(name);
			while (peek().isOp(".") && (peek(1).kind == Token.IDENT || peek(1).kind == Token.NUMBER)) {
				p++;
				sb.append('.').append(next().text);
			}
			return var(sb.toString());
		}
		if (!t.dollar && lower.equals("ds") && nx.isOp(".") && peek(1).kind == Token.IDENT && peek(2).isOp(".")) {
			p++;
			String ds = next().text;
			p++;
			return dataset(ds, parseFieldName());
		}
		if (nx.isOp(".")) {
			p++;
			return dataset(name, parseFieldName());
		}
		// name!( starts a context-free dataset field, name!B5 a cell keyed name!B5, and name!f a
		// dataset field. Inside a condition the cell form is read as a dataset field.
		if (nx.isOp("!")) {
			Token after = peek(1);
			if (after.isOp("(") && !inCondition) {
				p++;
				return parseContextFree(name);
			}
			if ((after.kind == Token.IDENT && !after.dollar) || after.kind == Token.NUMBER) {
				p += 2;
				if (!inCondition && isCell(after.text))
					return parseCellOrRange(name + "!", after.text);
				return dataset(name, after.text);
			}
			throw unexpected(after);
		}
		if (inCondition)
			return t.dollar ? var(name) : null;
		if (isCell(name))
			return parseCellOrRange("", name);
		return var(name);
	}

	private RefInfo var(String name) {
		return new RefInfo(Variable.Type.var, memberKey("var", name), null);
	}

	/**
	 * Uses the dotted form for identifier-like names and brackets otherwise, so ("var", "x") gives
	 * var.x and ("var", "12") gives var[12].
	 */
	private static String memberKey(String prefix, String name) {
		return prefix + (isIdent(name) ? "." + name : "[" + name + "]");
	}

	/** .name 或 [name] */
	private String parseMember() throws ParseException {
		if (peek().kind == Token.BRACKET) {
			String s = next().text;
			if (s.length() == 0)
				throw new ParseException("[] 中缺少名称");
			return s;
		}
		expectOp(".");
		Token m = next();
		if (m.kind == Token.IDENT && !m.dollar || m.kind == Token.NUMBER)
			return m.text;
		throw unexpected(m);
	}

	private String parseFieldName() throws ParseException {
		Token f = next();
		if (f.kind == Token.IDENT && !f.dollar || f.kind == Token.NUMBER)
			return f.text;
		throw unexpected(f);
	}

	/**
	 * The key is name.field whichever syntax produced it, so ds.q.f, q.f and q!f all share the key
	 * q.f.
	 */
	private RefInfo dataset(String name, String field) {
		return new RefInfo(Variable.Type.ds_val, name + "." + field, new Expression.DatasetDefine(name, field));
	}

	/** session.attr 及其后的方法调用链，方法参数只能是常量 */
	private RefInfo parseSession() throws ParseException {
		StringBuilder key = new StringBuilder(memberKey("session", parseMember()));
		// Method names and constant arguments are appended in a normalized form, so
		// SESSION.user.get( 'a' , TRUE ) and session.user.get('a',true) give the same key.
		while (peek().isOp(".") && peek(1).kind == Token.IDENT) {
			p++;
			key.append('.').append(next().text);
			if (peek().isOp("(")) {
				p++;
				key.append('(');
				boolean first = true;
				// An unclosed argument list ends in a ParseException rather than looping, because
				// next() never moves past EOF.
				while (!peek().isOp(")")) {
					if (!first) {
						expectOp(",");
						key.append(',');
					}
					first = false;
					Token a = next();
					if (a.kind == Token.STRING)
						key.append(Node.quote(a.text));
					else if (a.kind == Token.NUMBER)
						key.append(a.text);
					else if (isWord(a, "true") || isWord(a, "false"))
						key.append(a.text.toLowerCase());
					else
						throw new ParseException(String.format("语法错误：第 %d 个字符处，session 方法调用的参数只能是常量", a.pos + 1));
				}
				p++;
				key.append(')');
			}
		}
		return new RefInfo(Variable.Type.session, key.toString(), null);
	}

	/**
	 * A range end must also look like a cell, and the prefix appears only before the start, as in
	 * s!A1:B2.
	 */
	private RefInfo parseCellOrRange(String prefix, String cell) throws ParseException {
		if (peek().isOp(":")) {
			p++;
			Token e = next();
			if (e.kind != Token.IDENT || !isCell(e.text))
				throw new ParseException(String.format("语法错误：第 %d 个字符处，单元格区间的终点应是单元格", e.pos + 1));
			return new RefInfo(Variable.Type.cell_range, prefix + cell + ":" + e.text, null);
		}
		return new RefInfo(Variable.Type.cell, prefix + cell, null);
	}

	/** 集合字段：ds!(col=value, col2=value2)field，当前位置在 ( */
	private RefInfo parseContextFree(String dsName) throws ParseException {
		// Needs at least one column=value pair, separated by commas. Columns may be quoted
		// strings, and the field after ) may be an identifier, string or number, as in
		// q!(region='east', year=$y)amt.
		expectOp("(");
		List<Expression.Cond> conds = new ArrayList<Expression.Cond>();
		while (true) {
			Token c = next();
			if (!(c.kind == Token.IDENT && !c.dollar || c.kind == Token.STRING))
				throw new ParseException(String.format("语法错误：第 %d 个字符处，集合字段的条件应为 字段=值", c.pos + 1));
			if (!(peek().isOp("=") || peek().isOp("==")))
				throw new ParseException(String.format("语法错误：第 %d 个字符处，集合字段的条件应为 字段=值", peek().pos + 1));
			p++;
			conds.add(parseConditionValue(c.text));
			if (peek().isOp(",")) {
				p++;
				continue;
			}
			expectOp(")");
			break;
		}
		Token f = next();
		if (!(f.kind == Token.IDENT && !f.dollar || f.kind == Token.STRING || f.kind == Token.NUMBER))
			throw new ParseException(String.format("语法错误：第 %d 个字符处，集合字段缺少取值字段", f.pos + 1));
		Expression.ContextFreeDatasetDefine def = new Expression.ContextFreeDatasetDefine(dsName, conds, f.text, vars);
		return new RefInfo(Variable.Type.context_free_ds_val, def.key(), def);
	}

	/**
	 * A string or number becomes a literal value, -N a negative literal, and a bare name its own
	 * text. A $name or qualified name such as q.f is registered and stored by key; for a dataset
	 * field the dataset name is kept as well.
	 */
	private Expression.Cond parseConditionValue(String column) throws ParseException {
		Token v = next();
		if (v.kind == Token.STRING || v.kind == Token.NUMBER)
			return new Expression.Cond(column, v.text, null, null);
		if (v.isOp("-") && peek().kind == Token.NUMBER)
			return new Expression.Cond(column, "-" + next().text, null, null);
		if (v.kind == Token.IDENT) {
			RefInfo r = parseReference(v, true);
			if (r == null)
				return new Expression.Cond(column, v.text, null, null);
			register(r);
			String ds = r.type == Variable.Type.ds_val ? ((Expression.DatasetDefine) r.def).name : null;
			return new Expression.Cond(column, null, r.key, ds);
		}
		throw unexpected(v);
	}

	/** [引用名称]!B5 */
	private Node parseReportRef(Token t) throws ParseException {
		// The bracket must be followed by ! and an uppercase cell name, and the key keeps the
		// brackets, as in [r1]!C3.
		if (peek().isOp("!") && peek(1).kind == Token.IDENT && isCell(peek(1).text)) {
			p++;
			String cell = next().text;
			String key = "[" + t.text + "]!" + cell;
			return register(new RefInfo(Variable.Type.report_ref, key, new Expression.RefReportCellDefine(t.text, cell)));
		}
		throw new ParseException(String.format("语法错误：第 %d 个字符处，引用报表单元格应写作 [引用名称]!B5", t.pos + 1));
	}

	/**
	 * When a dataset aggregate's arguments do not fit, only count falls back to an ordinary call.
	 * So count(a, b, c) becomes Call count, while aggrSum(1) is an error. Group aggregates have no
	 * fallback.
	 */
	private Node parseCall(Token t) throws ParseException {
		String name = t.text;
		String lower = name.toLowerCase();
		if (DS_AGGR.containsKey(lower)) {
			Node n = tryDatasetAggr(DS_AGGR.get(lower));
			if (n != null)
				return n;
			if (!lower.equals("count"))
				throw new ParseException(String.format("语法错误：第 %d 个字符处，%s 的参数应为 数据集.字段", t.pos + 1, name));
		} else if (GROUP_AGGR.containsKey(lower)) {
			Node n = tryGroupAggr(GROUP_AGGR.get(lower));
			if (n != null)
				return n;
			throw new ParseException(String.format("语法错误：第 %d 个字符处，%s 的参数应为 数据集.字段[, 分组字段...]", t.pos + 1, name));
		} else if (lower.equals("dict")) {
			return parseDict(t);
		}
		expectOp("(");
		List<Node> args = new ArrayList<Node>();
		if (!peek().isOp(")")) {
			args.add(parseOr());
			while (peek().isOp(",")) {
				p++;
				args.add(parseOr());
			}
		}
		expectOp(")");
		return new Node.Call(name, args.toArray(new Node[args.size()]));
	}

	/** 聚合函数的参数：名称 或 名称.字段（也接受 名称!字段），不符合时回退并返回 null */
	private List<String[]> tryAggrItems() {
		// Each item must be a $-free identifier, optionally followed by . or ! and a field. A
		// cell-like item such as B5 or q!B5, empty parentheses or any other token puts p back at (
		// and returns null.
		int save = p;
		List<String[]> items = new ArrayList<String[]>();
		if (!peek().isOp("("))
			return null;
		p++;
		while (true) {
			Token a = peek();
			if (a.kind != Token.IDENT || a.dollar) {
				p = save;
				return null;
			}
			p++;
			Token sep = peek();
			if ((sep.isOp(".") || sep.isOp("!")) && (peek(1).kind == Token.IDENT && !peek(1).dollar || peek(1).kind == Token.NUMBER)) {
				if (sep.isOp("!") && isCell(peek(1).text)) {
					p = save;
					return null;
				}
				p++;
				items.add(new String[] { a.text, next().text });
			} else {
				if (isCell(a.text)) {
					p = save;
					return null;
				}
				items.add(new String[] { a.text });
			}
			if (peek().isOp(",")) {
				p++;
				continue;
			}
			if (peek().isOp(")")) {
				p++;
				return items;
			}
			p = save;
			return null;
		}
	}

	/**
	 * Accepts q.f or q!f, a bare q for count functions only, or two bare items q, F. The canonical
	 * name is used in the key, so AGGRSUM(q!amt) keys as aggrSum(q.amt).
	 */
	private Node tryDatasetAggr(String func) {
		int save = p;
		List<String[]> items = tryAggrItems();
		if (items == null)
			return null;
		String name;
		String field = null;
		boolean countFunc = func.equals("count") || func.equals("aggrCount");
		if (items.size() == 1) {
			name = items.get(0)[0];
			if (items.get(0).length > 1)
				field = items.get(0)[1];
			else if (!countFunc) {
				p = save;
				return null;
			}
		} else if (items.size() == 2 && items.get(0).length == 1 && items.get(1).length == 1) {
			// 旧写法 $aggrSum(q1, FIELD)
			name = items.get(0)[0];
			field = items.get(1)[0];
		} else {
			p = save;
			return null;
		}
		String key = func + "(" + name + (field != null ? "." + field : "") + ")";
		return register(new RefInfo(Variable.Type.ds_func, key, new Expression.DatasetAggrDefine(func, name, field)));
	}

	/**
	 * The field may be omitted only for the three count/number functions, and later items must be
	 * bare group fields. groupAggrSum(q.amt, region) keys as groupAggrSum(q.amt,region), and the
	 * define receives AggrSum with the group prefix removed.
	 */
	private Node tryGroupAggr(String func) {
		int save = p;
		List<String[]> items = tryAggrItems();
		if (items == null || items.isEmpty())
			return null;
		String name = items.get(0)[0];
		String field = items.get(0).length > 1 ? items.get(0)[1] : null;
		boolean noField = func.equals("groupCount") || func.equals("groupAggrCount") || func.equals("groupAggrNo");
		if (field == null && !noField) {
			p = save;
			return null;
		}
		List<String> groupFields = null;
		StringBuilder key = new StringBuilder(func).append('(').append(name);
		if (field != null)
			key.append('.').append(field);
		for (int k = 1; k < items.size(); k++) {
			if (items.get(k).length != 1) {
				p = save;
				return null;
			}
			if (groupFields == null)
				groupFields = new ArrayList<String>();
			groupFields.add(items.get(k)[0]);
			key.append(',').append(items.get(k)[0]);
		}
		key.append(')');
		return register(new RefInfo(Variable.Type.ds_group_func, key.toString(),
				new Expression.DatasetGroupAggrDefine(name, field, func.substring("group".length()), groupFields)));
	}

	/** dict(字典名, 键[, 取值字段]) */
	private Node parseDict(Token t) throws ParseException {
		String usage = String.format("语法错误：第 %d 个字符处，字典引用应写作 dict(字典名, 键[, 取值字段])", t.pos + 1);
		expectOp("(");
		Token n = next();
		if (!(n.kind == Token.IDENT && !n.dollar || n.kind == Token.STRING))
			throw new ParseException(usage);
		expectOp(",");
		Token k = next();
		String keyText;
		String dictKey;
		// A reference key is accepted only for dataset fields and var, request or session
		// references. Dataset keys get a ds. prefix in dictKey, while keyText keeps the plain key.
		if (k.kind == Token.STRING) {
			keyText = Node.quote(k.text);
			dictKey = k.text;
		} else if (k.kind == Token.NUMBER) {
			keyText = k.text;
			dictKey = k.text;
		} else if (k.kind == Token.IDENT) {
			RefInfo r = parseReference(k, false);
			if (r.type == Variable.Type.ds_val)
				dictKey = "ds." + r.key;
			else if (r.type == Variable.Type.var || r.type == Variable.Type.request || r.type == Variable.Type.session)
				dictKey = r.key;
			else
				throw new ParseException(usage);
			keyText = r.key;
		} else {
			throw new ParseException(usage);
		}
		String valField = null;
		if (peek().isOp(",")) {
			p++;
			Token v = next();
			if (!(v.kind == Token.IDENT && !v.dollar || v.kind == Token.STRING))
				throw new ParseException(usage);
			valField = v.text;
		}
		expectOp(")");
		// For example, dict(region, $code) keys as dict(region,var.code).
		String key = "dict(" + printName(n.text) + "," + keyText + (valField != null ? "," + printName(valField) : "") + ")";
		return register(new RefInfo(Variable.Type.dictionary, key, new Expression.DictionaryDefine(dictKey, n.text, valField)));
	}

	// ---------------- 工具 ----------------

	static boolean isCell(String s) {
		// Only 1 to 3 uppercase letters followed by digits count, so AB12 is a cell but b5 and B
		// are not.
		return s.matches("[A-Z]{1,3}[0-9]+");
	}

	/**
	 * Uses Lexer's start and part tests, so names with spaces, dots or a leading digit get quoted
	 * or bracketed by printName and memberKey.
	 */
	static boolean isIdent(String s) {
		if (s == null || s.length() == 0 || !Lexer.isIdentStart(s.charAt(0)))
			return false;
		for (int k = 1; k < s.length(); k++) {
			if (!Lexer.isIdentPart(s.charAt(k)))
				return false;
		}
		return true;
	}

	static String printName(String s) {
		return isIdent(s) ? s : Node.quote(s);
	}

	private static boolean isWord(Token t, String word) {
		return t.kind == Token.IDENT && !t.dollar && t.text.equalsIgnoreCase(word);
	}

	private Token peek() {
		return toks.get(p);
	}

	private Token peek(int ahead) {
		// Lookahead past the end returns the final EOF token instead of throwing.
		int k = Math.min(p + ahead, toks.size() - 1);
		return toks.get(k);
	}

	/**
	 * Stays on EOF, so repeated calls at the end keep returning EOF and errors report the end
	 * position.
	 */
	private Token next() {
		Token t = toks.get(p);
		if (t.kind != Token.EOF)
			p++;
		return t;
	}

	private void expectOp(String op) throws ParseException {
		Token t = peek();
		if (!t.isOp(op))
			throw new ParseException(String.format("语法错误：第 %d 个字符处应为 '%s'，实际遇到 %s", t.pos + 1, op, t.describe()));
		p++;
	}

	private ParseException unexpected(Token t) {
		return new ParseException(String.format("语法错误：第 %d 个字符处遇到意外的 %s", t.pos + 1, t.describe()));
	}
}
