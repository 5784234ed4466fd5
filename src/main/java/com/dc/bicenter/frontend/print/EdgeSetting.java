/*
 * Serializable holder of one value of any type for each side of a box.
 */
package com.dc.bicenter.frontend.print;

import java.io.Serializable;

public class EdgeSetting<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Arguments run left, top, right, bottom, which is not the order the fields are declared in
	 * below.
	 */
	public EdgeSetting(T left, T top, T right, T bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	T top;
	T bottom;
	T left;
	T right;

	public T getTop() {
		return top;
	}

	public void setTop(T top) {
		this.top = top;
	}

	public T getBottom() {
		return bottom;
	}

	public void setBottom(T bottom) {
		this.bottom = bottom;
	}

	public T getLeft() {
		return left;
	}

	public void setLeft(T left) {
		this.left = left;
	}

	public T getRight() {
		return right;
	}

	public void setRight(T right) {
		this.right = right;
	}

}
