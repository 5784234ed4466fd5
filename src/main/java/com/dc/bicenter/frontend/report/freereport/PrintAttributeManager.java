/*
 * Serializable registry of print attribute definitions keyed by class name and kept in insertion
 * order by a LinkedHashMap; put replaces any earlier entry under the same key.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class PrintAttributeManager implements Serializable {
	private static final long serialVersionUID = 1L;

	LinkedHashMap<String, PrintAttributeDefine> attributes = new LinkedHashMap<String, PrintAttributeDefine>();

	public void put(String className, PrintAttributeDefine attr) {
		this.attributes.put(className, attr);
	}

	public PrintAttributeDefine get(String className) {
		return attributes.get(className);
	}

	public int size() {
		return attributes.size();
	}

	/**
	 * A null name answers false without querying the map.
	 */
	public boolean has(String attrName) {
		if (attrName == null) {
			return false;
		}
		return this.attributes.containsKey(attrName);
	}
}
