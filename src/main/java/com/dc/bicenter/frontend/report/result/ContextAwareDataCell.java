/*
 * Computes a cell's value from an IContext: getValue checks that a context is set, calls the
 * subclass's getValue(IContext) and turns any exception into an "#Err(message)" string instead of
 * throwing.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.frontend.IContext;

public abstract class ContextAwareDataCell extends DataCell {

	/**
	 * Transient, so a deserialized cell has no context, and getValue returns "#Err(this datacell
	 * need context info!)" until setContext is called.
	 */
	private transient IContext context;

	public ContextAwareDataCell() {
		super();
	}

	public ContextAwareDataCell(ContextAwareDataCell source) {
		super(source);
		this.context = source.context;
	}

	@Override
	public IContext getContext() {
		return this.context;
	}

	@Override
	public void setContext(IContext context) {
		this.context = context;
	}

	@Override
	public Object getValue() {
		Object value = null;
		try {
			guard();
			value = getValue(this.context);
		} catch (Exception e) {
			value = String.format("#Err(%s)", e.getMessage());
		}
		return value;
	}

	protected Object getValueField() {
		return super.getValue();
	}

	protected abstract Object getValue(IContext context);

	/**
	 * 守卫
	 */
	protected void guard() {
		if (getContext() == null) {
			throw new RuntimeException(
					"this datacell need context info!");
		}
	}
}
