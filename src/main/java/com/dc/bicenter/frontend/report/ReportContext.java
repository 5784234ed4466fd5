/*
 * Layers report contexts: each lookup first asks the inherited ContextBase store and, only when
 * that returns null, asks the outer context, recursively up the chain. Writes go to this layer
 * only.
 */
package com.dc.bicenter.frontend.report;

import com.dc.bicenter.frontend.IContext;

/**
 * 报表运行的上下文。
 * 以外层上下文构造的内层上下文（如引用报表的计算）：本层设置的属性覆盖外层的同名属性，
 * 本层未设置的属性、请求参数及会话参数仍从外层读取；对本层的设置不影响外层。
 */
public class ReportContext extends ContextBase {
	/**
	 * 外层上下文，无外层时为null。
	 */
	private final ReportContext outer;

	public ReportContext() {
		this.outer = null;
	}

	/**
	 * 以外层上下文为基础构造内层上下文。
	 * 
	 * @param outer :外层上下文。
	 */
	public ReportContext(ReportContext outer) {
		this.outer = outer;
	}

	@Override
	public <T> T getAttribute(String attribName, IContext.ContextScope scope) {
		T value = super.getAttribute(attribName, scope);
		// A null from this layer, whether unset or stored as null, falls through to the outer
		// context, so an inner layer cannot hide an outer value by setting null.
		if (value == null && outer != null) {
			return outer.getAttribute(attribName, scope);
		}
		return value;
	}

	@Override
	public String getRequestParameter(String paramName) {
		String value = super.getRequestParameter(paramName);
		if (value == null && outer != null) {
			return outer.getRequestParameter(paramName);
		}
		return value;
	}

	@Override
	public Object getSessionParameter(String parameterName) {
		Object value = super.getSessionParameter(parameterName);
		if (value == null && outer != null) {
			return outer.getSessionParameter(parameterName);
		}
		return value;
	}
}
