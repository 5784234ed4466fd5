/*
 * Declares an empty class with no fields or methods.
 */
package com.dc.bicenter.frontend.report.freereport;

public class SimpleCalcUtil {
}
