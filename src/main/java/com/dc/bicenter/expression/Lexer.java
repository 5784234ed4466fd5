/*
 * Splits an expression string into tokens for Parser and always ends the list with one EOF token.
 * tokenize resets the cursor i and dispatches on the current character, and readIdent and
 * readString advance the same cursor. Outside string bodies, norm maps full-width !, (, ) and , to
 * ASCII before any test. Lexical faults throw TokenMgrError with a 1-based character position.
 */
package com.dc.bicenter.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * 表达式的词法分析器（手写）。全角的 ！（），按半角处理。
 */
final class Lexer {

	/**
	 * text holds the identifier without its $, the string body without quotes, the trimmed bracket
	 * content or the ASCII operator. pos is the 0-based offset of the token's first character,
	 * counting any $.
	 */
	static final class Token {
		static final int EOF = 0;
		static final int NUMBER = 1;
		static final int STRING = 2;
		static final int IDENT = 3;
		/** [..] 中的原样文本：var[x]、[引用名]!B5 */
		static final int BRACKET = 4;
		static final int OP = 5;
		/** ${ */
		static final int EMBED = 6;

		final int kind;
		final String text;
		final int pos;
		/** 标识符前带 $ */
		final boolean dollar;

		Token(int kind, String text, int pos, boolean dollar) {
			this.kind = kind;
			this.text = text;
			this.pos = pos;
			this.dollar = dollar;
		}

		boolean is(int k, String t) {
			return kind == k && text.equals(t);
		}

		boolean isOp(String t) {
			return kind == OP && text.equals(t);
		}

		String describe() {
			switch (kind) {
			case EOF:
				return "表达式结尾";
			case STRING:
				return "字符串 \"" + text + "\"";
			case BRACKET:
				return "[" + text + "]";
			case EMBED:
				return "${";
			default:
				return "'" + (dollar ? "$" : "") + text + "'";
			}
		}
	}

	/**
	 * Two-character operators are checked before OPS1, so "<=" is one token rather than "<"
	 * followed by "=". A lone '|' is in neither list and is an illegal character.
	 */
	private static final String[] OPS2 = { "==", "!=", "<>", "<=", ">=", "&&", "||" };
	private static final String OPS1 = "=<>!&+-*/^(),.:}";

	private final String src;
	private int i;

	Lexer(String src) {
		this.src = src;
	}

	static char norm(char c) {
		switch (c) {
		case '！':
			return '!';
		case '（':
			return '(';
		case '）':
			return ')';
		case '，':
			return ',';
		default:
			return c;
		}
	}

	private char at(int k) {
		// Returns '\0' past the end, so lookahead such as at(i + 1) needs no bounds check.
		return k < src.length() ? norm(src.charAt(k)) : '\0';
	}

	static boolean isIdentStart(char c) {
		return c == '_' || Character.isLetter(c);
	}

	static boolean isIdentPart(char c) {
		return c == '_' || Character.isLetterOrDigit(c);
	}

	List<Token> tokenize() {
		List<Token> tokens = new ArrayList<Token>();
		int n = src.length();
		i = 0;
		while (true) {
			while (i < n && (Character.isWhitespace(src.charAt(i)) || src.charAt(i) == '\u3000' || src.charAt(i) == '\u00A0'))
				i++;
			if (i >= n)
				break;
			int start = i;
			char c = at(i);
			// A $ followed by anything other than { or an identifier start, such as a digit, is an
			// error.
			if (c == '$') {
				char d = at(i + 1);
				if (d == '{') {
					i += 2;
					tokens.add(new Token(Token.EMBED, "${", start, false));
				} else if (isIdentStart(d)) {
					i++;
					tokens.add(new Token(Token.IDENT, readIdent(), start, true));
				} else {
					throw error(start, c);
				}
			} else if (isIdentStart(c)) {
				tokens.add(new Token(Token.IDENT, readIdent(), start, false));
			} else if (c >= '0' && c <= '9') {
				while (i < n && Character.isDigit(at(i)))
					i++;
				if (i < n && isIdentPart(at(i))) {
					// 以数字开头的名称，如字段名 1月
					while (i < n && isIdentPart(at(i)))
						i++;
					tokens.add(new Token(Token.IDENT, src.substring(start, i), start, false));
				} else {
					if (at(i) == '.' && Character.isDigit(at(i + 1))) {
						i++;
						while (i < n && Character.isDigit(at(i)))
							i++;
					}
					tokens.add(new Token(Token.NUMBER, src.substring(start, i), start, false));
				}
			} else if (c == '"' || c == '\'') {
				tokens.add(new Token(Token.STRING, readString(c), start, false));
			} else if (c == '[') {
				// Bracket text runs to the first ']' with no nesting or escapes. It is trimmed and
				// one matching pair of outer quotes is removed, so [ 'a b' ] gives BRACKET text a
				// b.
				int close = src.indexOf(']', i + 1);
				if (close < 0)
					throw new TokenMgrError(String.format("词法错误：第 %d 个字符处的 [ 没有对应的 ]", start + 1));
				String content = src.substring(i + 1, close).trim();
				if (content.length() >= 2 && (content.startsWith("\"") && content.endsWith("\"")
						|| content.startsWith("'") && content.endsWith("'")))
					content = content.substring(1, content.length() - 1);
				i = close + 1;
				tokens.add(new Token(Token.BRACKET, content, start, false));
			} else {
				String op = null;
				for (String o : OPS2) {
					if (c == o.charAt(0) && at(i + 1) == o.charAt(1)) {
						op = o;
						break;
					}
				}
				if (op == null && OPS1.indexOf(c) >= 0)
					op = String.valueOf(c);
				if (op == null)
					throw error(start, src.charAt(start));
				i += op.length();
				tokens.add(new Token(Token.OP, op, start, false));
			}
		}
		// The EOF token sits at the source length, and Parser's clamped lookahead relies on it
		// being the last token.
		tokens.add(new Token(Token.EOF, "", n, false));
		return tokens;
	}

	/** 读标识符；A$1 形式的绝对单元格引用合并为 A1 */
	private String readIdent() {
		int start = i;
		int n = src.length();
		while (i < n && isIdentPart(at(i)))
			i++;
		String text = src.substring(start, i);
		// Only 1 to 3 uppercase letters followed by $ and a digit are merged, so XY$12 reads as
		// XY12. ab$1 stops at ab, and the $ then fails as an illegal character.
		if (text.matches("[A-Z]{1,3}") && at(i) == '$' && Character.isDigit(at(i + 1))) {
			i++;
			int digits = i;
			while (i < n && Character.isDigit(at(i)))
				i++;
			text = text + src.substring(digits, i);
		}
		return text;
	}

	/**
	 * The body is read raw, so full-width characters inside quotes stay as written. The escapes
	 * \", \', \\, \n, \t and \r are decoded, and any other backslash pair is kept whole. A
	 * trailing backslash leaves the string unterminated.
	 */
	private String readString(char quote) {
		int start = i;
		int n = src.length();
		StringBuilder sb = new StringBuilder();
		i++;
		while (i < n) {
			char c = src.charAt(i);
			if (c == quote) {
				i++;
				return sb.toString();
			}
			if (c == '\\' && i + 1 < n) {
				char d = src.charAt(i + 1);
				switch (d) {
				case '"':
				case '\'':
				case '\\':
					sb.append(d);
					break;
				case 'n':
					sb.append('\n');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'r':
					sb.append('\r');
					break;
				default:
					sb.append(c).append(d);
				}
				i += 2;
				continue;
			}
			sb.append(c);
			i++;
		}
		throw new TokenMgrError(String.format("词法错误：第 %d 个字符处开始的字符串没有结束引号", start + 1));
	}

	private TokenMgrError error(int pos, char c) {
		return new TokenMgrError(String.format("词法错误：第 %d 个字符处遇到非法字符 '%s'（%d）", pos + 1, String.valueOf(c), (int) c));
	}
}
