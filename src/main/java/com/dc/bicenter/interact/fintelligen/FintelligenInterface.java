/*
 * Tells whether a request runs inside the Fintelligen host; it always answers false, so callers
 * take their standalone path.
 */
package com.dc.bicenter.interact.fintelligen;

import javax.servlet.http.HttpServletRequest;

/**
 * 与宿主产品Fintelligen的接口。
 * 替身（stand-in）：Fintelligen产品不在本工程中，报表在本工程中独立运行，故总是不在Fintelligen中运行。
 */
public class FintelligenInterface {
	public static boolean isRunInFintelligen(HttpServletRequest request) {
		return false;
	}
}
