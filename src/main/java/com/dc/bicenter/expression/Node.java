/*
 * Defines the immutable syntax-tree nodes of an expression: constants, variable references, unary
 * and binary operators, and function calls. Each node evaluates against a scope that maps variable
 * keys to Variable objects. Each node can also print itself back to expression text with only the
 * parentheses its precedence needs, and report the variable keys it reads. substitute performs
 * partial evaluation: it rebuilds only the branches that changed and fills a new scope with the
 * variables that are still referenced. The P_ constants order precedence from the loosest level
 * (or) to the tightest (primary).
 */
package com.dc.bicenter.expression;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 语法树结点。结点本身不可变，变量按 key 引用，值保存在表达式的变量表中，
 * 因此复制表达式时只需复制变量表。
 */
abstract class Node implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Precedence levels; a higher number binds tighter. print compares a child's level with its
	 * parent's level to decide whether the child needs parentheses.
	 */
	static final int P_OR = 1;
	static final int P_AND = 2;
	static final int P_NOT = 3;
	static final int P_CMP = 4;
	static final int P_CONCAT = 5;
	static final int P_ADD = 6;
	static final int P_MUL = 7;
	static final int P_POW = 8;
	static final int P_UNARY = 9;
	static final int P_PRIMARY = 10;

	/**
	 * Ref nodes call getValue on scope.get(key), so every key the tree references must be present
	 * in scope before eval is called.
	 */
	abstract Object eval(Map<String, Variable> scope);

	/**
	 * Returns the level this node has when printed, which is one of the P_ constants.
	 */
	abstract int prec();

	abstract void print(StringBuilder sb);

	/** 求值所需的变量 key（集合字段条件中内嵌的变量不算） */
	abstract void collectRequired(Set<String> keys);

	/** 部分求值：已赋值的变量换成常量；newScope 收集仍需引用的变量 */
	abstract Node substitute(Map<String, Variable> scope, Map<String, Variable> newScope);

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Builds the text through the same print path that parents use for their children.
		print(sb);
		return sb.toString();
	}

	/**
	 * Wraps s in double quotes and escapes quote, backslash, newline, carriage return and tab with
	 * a backslash; for example, a"b becomes "a\"b". All other characters pass through unchanged.
	 */
	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** 可以写成常量的值换成常量结点，否则返回 null */
	static Node literalOf(Object v) {
		if (v instanceof String || v instanceof Boolean)
			return new Lit(v);
		// Numbers are normalised through Values.toNumber, so a numeric literal always holds a
		// BigDecimal. If that conversion yields null, no literal is made and the caller keeps the
		// variable reference.
		if (v instanceof Number) {
			BigDecimal n = Values.toNumber(v);
			return n == null ? null : new Lit(n);
		}
		// A date has no literal syntax, so it is rewritten as a toDate call. The arguments are the
		// date formatted with LITERAL_DATE_FORMAT and that same pattern.
		if (v instanceof Date) {
			String text = new java.text.SimpleDateFormat(Values.LITERAL_DATE_FORMAT).format((Date) v);
			return new Call("toDate", new Node[] { new Lit(text), new Lit(Values.LITERAL_DATE_FORMAT) });
		}
		// Any other type, including null (which matches no instanceof test), has no textual form.
		return null;
	}

	/**
	 * Callers pass the result of a precedence comparison as paren.
	 */
	static void printChild(StringBuilder sb, Node child, boolean paren) {
		if (paren)
			sb.append('(');
		child.print(sb);
		if (paren)
			sb.append(')');
	}

	/** 常量 */
	static final class Lit extends Node {
		private static final long serialVersionUID = 1L;
		/**
		 * Set by literalOf to a String, Boolean or BigDecimal. print formats any other object
		 * through String.valueOf.
		 */
		final Object value;

		Lit(Object value) {
			this.value = value;
		}

		Object eval(Map<String, Variable> scope) {
			return value;
		}

		int prec() {
			// A negative number prints with its leading minus sign, so it reports the unary level
			// rather than the primary level.
			return value instanceof BigDecimal && ((BigDecimal) value).signum() < 0 ? P_UNARY : P_PRIMARY;
		}

		void print(StringBuilder sb) {
			if (value instanceof String)
				sb.append(quote((String) value));
			else if (value instanceof BigDecimal)
				sb.append(((BigDecimal) value).toPlainString());
			else
				sb.append(String.valueOf(value));
		}

		void collectRequired(Set<String> keys) {
		}

		/**
		 * A constant is already fully evaluated. Returning the same instance lets parents detect
		 * "unchanged" by identity.
		 */
		Node substitute(Map<String, Variable> scope, Map<String, Variable> newScope) {
			return this;
		}
	}

	/** 变量引用 */
	static final class Ref extends Node {
		private static final long serialVersionUID = 1L;
		/**
		 * The key used to look up the scope map. It is also printed unchanged as the reference's
		 * text.
		 */
		final String key;

		Ref(String key) {
			this.key = key;
		}

		Object eval(Map<String, Variable> scope) {
			return scope.get(key).getValue();
		}

		int prec() {
			return P_PRIMARY;
		}

		void print(StringBuilder sb) {
			sb.append(key);
		}

		void collectRequired(Set<String> keys) {
			keys.add(key);
		}

		/**
		 * Handles three cases. A set value with a literal form is inlined. A set value without
		 * one, or an unset variable, keeps the reference and copies the variable into newScope. An
		 * unset collection field has its own definition substituted, and that may give it a new
		 * key.
		 */
		Node substitute(Map<String, Variable> scope, Map<String, Variable> newScope) {
			Variable v = scope.get(key);
			if (v.isSet()) {
				Node lit = literalOf(v.getValue());
				if (lit != null)
					return lit;
				// The value is set but has no literal form (for example, a List), so the reference
				// stays and its Variable is carried into newScope.
				Expression.copyVariable(v, scope, newScope);
				return this;
			}
			// An unset collection field still holds its ContextFreeDatasetDefine, for which isSet
			// is false. Its conditions can contain variables of their own, so the definition is
			// substituted against newScope and may come back with a different key.
			if (v.getType() == Variable.Type.context_free_ds_val && v.def instanceof Expression.ContextFreeDatasetDefine) {
				Expression.ContextFreeDatasetDefine def = ((Expression.ContextFreeDatasetDefine) v.def).substitute(newScope);
				Variable nv = newScope.get(def.key());
				// An existing variable under the new key is reused, so several references that
				// reduce to the same definition share one Variable.
				if (nv == null) {
					nv = new Variable(Variable.Type.context_free_ds_val, def.key(), def);
					newScope.put(nv.getKey(), nv);
				}
				// Keeps this node when the key did not change; otherwise points at the substituted
				// definition's key.
				return def.key().equals(key) ? this : new Ref(def.key());
			}
			Expression.copyVariable(v, scope, newScope);
			return this;
		}
	}

	/** 一元运算：- 与 not */
	static final class Unary extends Node {
		private static final long serialVersionUID = 1L;
		final String op;
		final Node operand;

		Unary(String op, Node operand) {
			this.op = op;
			this.operand = operand;
		}

		Object eval(Map<String, Variable> scope) {
			Object v = operand.eval(scope);
			// not requires a boolean operand. Every other op is treated as numeric negation
			// through Values.negate.
			if ("not".equals(op))
				return Boolean.valueOf(!Values.requireBoolean(v, "not"));
			return Values.negate(v);
		}

		int prec() {
			return "not".equals(op) ? P_NOT : P_UNARY;
		}

		void print(StringBuilder sb) {
			// not is a word and needs a trailing space, while - is written directly before its
			// operand, as in -x.
			sb.append("not".equals(op) ? "not " : op);
			// Operands that bind looser get parentheses, for example not (a and b) or -(a + b).
			printChild(sb, operand, operand.prec() < prec());
		}

		void collectRequired(Set<String> keys) {
			operand.collectRequired(keys);
		}

		Node substitute(Map<String, Variable> scope, Map<String, Variable> newScope) {
			Node o = operand.substitute(scope, newScope);
			// The same instance is returned when the operand did not change, so unchanged subtrees
			// are shared.
			return o == operand ? this : new Unary(op, o);
		}
	}

	/** 二元运算 */
	static final class Binary extends Node {
		private static final long serialVersionUID = 1L;
		final String op;
		final Node left;
		final Node right;

		Binary(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		Object eval(Map<String, Variable> scope) {
			// and/or short-circuit through Java's && and ||: the right side is evaluated only when
			// the left side does not already decide the result. Both sides must be booleans.
			if ("and".equals(op))
				return Boolean.valueOf(Values.requireBoolean(left.eval(scope), "and") && Values.requireBoolean(right.eval(scope), "and"));
			if ("or".equals(op))
				return Boolean.valueOf(Values.requireBoolean(left.eval(scope), "or") || Values.requireBoolean(right.eval(scope), "or"));
			// Every other operator evaluates both sides, left first.
			Object a = left.eval(scope);
			Object b = right.eval(scope);
			if ("+".equals(op))
				return Values.add(a, b);
			if ("-".equals(op))
				return Values.subtract(a, b);
			if ("*".equals(op))
				return Values.multiply(a, b);
			if ("/".equals(op))
				return Values.divide(a, b);
			if ("^".equals(op))
				return Values.power(a, b);
			// & always concatenates the text forms of its operands, whatever their types.
			if ("&".equals(op))
				return Values.toText(a) + Values.toText(b);
			if ("==".equals(op))
				return Boolean.valueOf(Values.equal(a, b));
			if ("!=".equals(op))
				return Boolean.valueOf(!Values.equal(a, b));
			// Any op not matched above is a comparison decided by the sign of compare; the final
			// return covers >=.
			int c = Values.compare(a, b);
			if ("<".equals(op))
				return Boolean.valueOf(c < 0);
			if ("<=".equals(op))
				return Boolean.valueOf(c <= 0);
			if (">".equals(op))
				return Boolean.valueOf(c > 0);
			return Boolean.valueOf(c >= 0);
		}

		/**
		 * Comparison operators fall through to P_CMP. & sits between comparison and addition, so a
		 * & (b + c) prints without parentheses as a & b + c.
		 */
		int prec() {
			if ("or".equals(op))
				return P_OR;
			if ("and".equals(op))
				return P_AND;
			if ("+".equals(op) || "-".equals(op))
				return P_ADD;
			if ("*".equals(op) || "/".equals(op))
				return P_MUL;
			if ("^".equals(op))
				return P_POW;
			if ("&".equals(op))
				return P_CONCAT;
			return P_CMP;
		}

		void print(StringBuilder sb) {
			int p = prec();
			// The left child gets parentheses only when it binds looser; the right child also gets
			// them at equal level. For example, a - (b - c) keeps its parentheses, while (a - b) -
			// c prints as a - b - c.
			printChild(sb, left, left.prec() < p);
			sb.append(' ').append(op).append(' ');
			// The <= comparison here, against < on the left, is what keeps right-nested same-level
			// operators distinguishable in the printed text.
			printChild(sb, right, right.prec() <= p);
		}

		void collectRequired(Set<String> keys) {
			left.collectRequired(keys);
			right.collectRequired(keys);
		}

		Node substitute(Map<String, Variable> scope, Map<String, Variable> newScope) {
			Node l = left.substitute(scope, newScope);
			Node r = right.substitute(scope, newScope);
			return l == left && r == right ? this : new Binary(op, l, r);
		}
	}

	/** 函数调用 */
	static final class Call extends Node {
		private static final long serialVersionUID = 1L;
		final String name;
		final Node[] args;

		Call(String name, Node[] args) {
			this.name = name;
			this.args = args;
		}

		Object eval(Map<String, Variable> scope) {
			// Only iif/if with exactly three arguments is evaluated lazily, and the name matches
			// in any case. Other arities fall through to Functions.invoke with every argument
			// evaluated.
			if (args.length == 3 && ("iif".equalsIgnoreCase(name) || "if".equalsIgnoreCase(name))) {
				// 只计算选中的分支
				Boolean cond = Values.toBoolean(args[0].eval(scope));
				if (cond == null)
					throw new IllegalArgumentException(String.format("%s 的条件必须是布尔值", name));
				return (cond.booleanValue() ? args[1] : args[2]).eval(scope);
			}
			// All arguments are evaluated left to right before the function is invoked.
			Object[] values = new Object[args.length];
			for (int k = 0; k < args.length; k++)
				values[k] = args[k].eval(scope);
			return Functions.invoke(name, values);
		}

		int prec() {
			return P_PRIMARY;
		}

		void print(StringBuilder sb) {
			sb.append(name).append('(');
			for (int k = 0; k < args.length; k++) {
				if (k > 0)
					sb.append(", ");
				args[k].print(sb);
			}
			sb.append(')');
		}

		void collectRequired(Set<String> keys) {
			for (Node a : args)
				a.collectRequired(keys);
		}

		Node substitute(Map<String, Variable> scope, Map<String, Variable> newScope) {
			Node[] n = new Node[args.length];
			boolean same = true;
			for (int k = 0; k < args.length; k++) {
				n[k] = args[k].substitute(scope, newScope);
				// same stays true only if every argument came back as the identical node, so an
				// untouched call is reused as is.
				same &= n[k] == args[k];
			}
			return same ? this : new Call(name, n);
		}
	}
}
