/*
 * Holds three values of independent types, fixed at construction; serializing works only if all
 * three values are serializable, and equality is Object identity.
 */
package com.dc.bicenter.util;

import java.io.Serializable;

public class Triple<A, B, C> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final A e1;
	private final B e2;
	private final C e3;

	public Triple(A e1, B e2, C e3) {
		this.e1 = e1;
		this.e2 = e2;
		this.e3 = e3;
	}

	public A getE1() {
		return e1;
	}

	public B getE2() {
		return e2;
	}

	public C getE3() {
		return e3;
	}
}
