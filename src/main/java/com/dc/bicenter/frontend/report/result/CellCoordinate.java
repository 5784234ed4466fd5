/*
 * Converts between spreadsheet-style cell names and zero-based column/row coordinates. It accepts
 * both the letters-then-digits form ("D5") and the digits-then-letters form ("5D"). getCoordinate
 * splits a name into a column through alphabetToInt and a zero-based row, and getAlphabet and
 * offset go back through intToAlphabet.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CellCoordinate {

	public final static String pattern = "[A-Z]+\\d+";
	public final static String pattern1 = "\\d+[A-Z]+";

	/**
	 * Matching is case-sensitive, so lowercase names such as "d5" are rejected.
	 */
	public static boolean isCellCoordinate(String strOfCell) {
		return strOfCell.matches(pattern) || strOfCell.matches(pattern1);
	}

	/**
	 * Only the letters-first pattern is searched, so references written as "5D" are not collected
	 * here.
	 */
	public static String[] parseCoordinates(String str) {
		return StringUtil.greps(str, pattern);
	}

	/**
	 * 仅用于excel模板，负数不考虑 formula of Excel;
	 * 
	 * @param num
	 * @return
	 */
	public static String intToAlphabet(int num) {
		// num is a zero-based column index: 0 gives "A", 25 gives "Z", 26 gives "AA" (ip1=1,
		// ip2=0, then the loop prepends (1-1)%26 = 0 as "A"), and 27 gives "AB".
		int ip1 = num / 26;
		int ip2 = num % 26;

		String result = new String(Character.toChars(ip2 + 65));
		while (ip1 > 0) {
			ip2 = (ip1 - 1) % 26;
			ip1 = ip1 / 26;
			result = new String(Character.toChars(ip2 + 65)) + result;
		}
		return result;
	}

	public static int alphabetToInt(String alphabet) {
		alphabet = alphabet.toUpperCase();
		if (!alphabet.matches("[A-Z]+")) {
			throw new BicenterException("not validate Alphabet");
		}

		// The last letter counts its one-based value minus one, and each earlier letter i places
		// from the right adds its value times 26^i, so "AB" gives (2-1) + 1*26 = 27, matching
		// intToAlphabet.
		int result = charToIndex(alphabet.charAt(alphabet.length() - 1)) - 1;

		for (int i = 1; i < alphabet.length(); i++) {
			int number = charToIndex(alphabet.charAt(alphabet.length() - i
					- 1));
			for (int k = 0; k < i; k++)
				number *= 26;
			result += number;
		}
		return result;
	}

	private static int charToIndex(char c) {
		return (int) c - (int) 'A' + 1;
	}

	/***
	 * 将EXCEL式列从A，B，C……转换为从0开始的整数索引。
	 * 
	 * @param cellName
	 * @return
	 */
	public static Coordinate<Integer> getCoordinate(String cellName) {
		if (!isCellCoordinate(cellName)) {
			throw new RuntimeException("unknow viaralbes!");
		}
		Coordinate<Integer> result = new Coordinate<Integer>();

		String alb = "";
		Pattern pat = Pattern.compile("[A-Z]+");
		Matcher mat = pat.matcher(cellName);
		if (mat.find()) {
			alb = mat.group();
		} else {
			throw new RuntimeException("unknow viaralbes!");
		}
		// "D5" takes its row from after the letters and "5D" from before them, and both give X=3,
		// Y=4.
		if (cellName.matches(pattern)) {
			result.setY(Integer.parseInt(cellName.substring(alb.length())) - 1);
		} else {
			// 行坐标为字母在后面的。
			result.setY(Integer.parseInt(cellName.substring(0,
					cellName.length() - alb.length())) - 1);
		}
		result.setX(alphabetToInt(alb));

		return result;
	}

	/**
	 * 数据位置根据偏移量区offset.(X=列号，Y=行号)
	 * 
	 * @param cellPosition
	 * @param offset
	 * @return
	 */
	public static String offset(String cellPosition,
			Coordinate<Integer> offset) {
		// For "B2" with offset X=1, Y=2: (1,1) becomes column 2 = "C" and row 1+2+1 = 4, giving
		// "C4".
		Coordinate<Integer> c = getCoordinate(cellPosition);
		return getAlphabet(c, offset);
	}

	/**
	 * Appends Y as stored, without the +1 that the two-argument overload adds.
	 */
	public static String getAlphabet(Coordinate<Integer> cell) {
		return intToAlphabet(cell.getX()) + cell.getY().toString();
	}

	/**
	 * Cell的位置根据坐标(offset).
	 * 
	 * @param cell
	 * @param offset
	 * @return 返回偏移量offset后的字母位置。
	 */
	public static String getAlphabet(Coordinate<Integer> cell,
			Coordinate<Integer> offset) {
		// 行索引从0开始，输出时加一。
		return intToAlphabet(cell.getX() + offset.getX())
				+ Integer.toString(cell.getY() + offset.getY() + 1);
	}

	public static void main(String[] args) {

		String ar = "D5";
		if (!ar.equalsIgnoreCase(getAlphabet(getCoordinate(ar)))) {
			throw new RuntimeException("wrong");
		}
	}
}
