/*
 * Builds a namespace-aware, non-validating SAX reader, wrapping any setup failure in
 * BicenterException.
 */
package com.dc.bicenter.frontend.web.app.config;

import com.dc.bicenter.core.BicenterException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class XmlReaderUtils {
	/**
	 * 不校验DTD的XML解析器
	 */
	public static XMLReader getParser() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// Also stops loading external DTDs; a parser that does not recognise this feature
			// makes setFeature throw, which surfaces as BicenterException.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return reader;
		} catch (Exception e) {
			throw new BicenterException("创建XML解析器出错！", e);
		}
	}
}
