/*
 * Helpers for XOM elements that add and read attributes, parse a string into its root element and
 * strip characters that XML 1.0 does not allow.
 */
package com.dc.bicenter.util;

import com.dc.bicenter.core.BicenterException;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Element;

import java.io.StringReader;

public class XmlUtil {
	public static void addAttr(Element el, String name, String value) {
		// A null value adds no attribute at all, so readAttr later returns its default for that
		// name.
		if (value == null)
			return;
		el.addAttribute(new Attribute(name, eliminateIlligleChar(value)));
	}

	public static String readAttr(Element el, String name, String defaultValue) {
		String val = el.getAttributeValue(name);
		return val == null ? defaultValue : val;
	}

	/**
	 * 去掉XML中不允许出现的字符
	 */
	public static String eliminateIlligleChar(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Keeps tab, line feed, carriage return and the allowed XML character ranges;
			// surrogate halves are kept so characters beyond U+FFFF survive, while characters such
			// as U+0001 or U+FFFE are dropped.
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| Character.isSurrogate(c))
				sb.append(c);
		}
		return sb.toString();
	}

	public static Element toXmlElement(String xml) {
		try {
			return new Builder().build(new StringReader(xml)).getRootElement();
		} catch (Exception e) {
			throw new BicenterException("解析XML出错！", e);
		}
	}
}
