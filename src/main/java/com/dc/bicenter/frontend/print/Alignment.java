/*
 * Serializable pair of horizontal and vertical alignment values, both centred by default.
 */
package com.dc.bicenter.frontend.print;

import java.io.Serializable;

public class Alignment implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum alignment {
		left,
		center,
		right
	}

	public enum valignment {
		top,
		center,
		bottom
	}

	/**
	 * These defaults hold only for the no-argument constructor, and the two-argument one
	 * overwrites both.
	 */
	private alignment horizontalAlignment = alignment.center;
	private valignment verticalAlignment = valignment.center;

	public Alignment() {
	}

	/**
	 * Stores the given values as they are, and null is not rejected.
	 */
	public Alignment(alignment h, valignment v) {
		horizontalAlignment = h;
		verticalAlignment = v;
	}

	public alignment getAlignmentH() {
		return horizontalAlignment;
	}

	public void setAlignmentH(alignment a) {
		this.horizontalAlignment = a;
	}

	public valignment getAlignmentV() {
		return verticalAlignment;
	}

	public void setAlignmentV(valignment a) {
		this.verticalAlignment = a;
	}
}
