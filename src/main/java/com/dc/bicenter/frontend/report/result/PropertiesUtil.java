/*
 * Converts Properties to and from an XML element whose children are property elements carrying key
 * and val attributes. Reading rejects an element with any other local name and replaces the
 * target's contents.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.XmlUtil;

import java.util.Properties;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

public class PropertiesUtil {
	/**
	 * Root element name; fromXml compares it to the local name ignoring case.
	 */
	final static String xmlNodeName = "proerties";

	public static String getXmlNodeName() {
		return xmlNodeName;
	}

	public static Element toXml(Properties props) {
		Element rlt = new Element(xmlNodeName);
		for (Object key : props.keySet()) {
			Element cell = new Element("property");
			cell.addAttribute(new Attribute("key", key.toString()));
			// Values are written through toString, so reading them back gives String values.
			cell.addAttribute(new Attribute("val", props.get(key).toString()));
			rlt.appendChild(cell);
		}
		return rlt;
	}

	public static Properties fromXml(Element xmlNode) {
		Properties properties = new Properties();
		fromXml(xmlNode, properties);
		return properties;
	}

	public static void fromXml(Element xmlNode, Properties properties) {
		if (!xmlNode.getLocalName().equalsIgnoreCase(xmlNodeName))
			throw new BicenterException("xmlNode is not " + xmlNodeName);

		// Existing entries are dropped before loading, so the result holds only what the element
		// lists.
		properties.clear();
		Elements nodes = xmlNode.getChildElements();
		for (int i = 0; i < nodes.size(); i++) {
			Element node = nodes.get(i);
			String key = XmlUtil.readAttr(node, "key", null);
			// Children without a key attribute are skipped.
			if (key != null) {
				String val = XmlUtil.readAttr(node, "val", null);
				properties.put(key, val);
			}
		}
	}
}
