/*
 * Abstract serializable base giving subclasses a caption and a unique name, both plain mutable
 * fields.
 */
package com.dc.bicenter.frontend.report.metadata;

import java.io.Serializable;

/**
 * 元数据元素（维度层级、层次、成员）的公共属性
 */
public abstract class BaseMetadataElement implements Serializable {
	private static final long serialVersionUID = 1L;
	private String caption;
	private String uniqueName;

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}
}
