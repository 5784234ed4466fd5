/*
 * Decides whether a timestamped value has outlived a timeout setting given in seconds.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.Date;

class TimeoutChecker {
	public static boolean isTimedOut(String settingValue, TimestampedValue value, Date now) {
		long timeoutSeconds = DomainSettingManager.parseSecondsFromSettingVal(settingValue);
		if (timeoutSeconds < 0) {
			return false;
		}
		// Settings below 10 seconds are raised to 10, so a setting of 5 times out once 10 seconds
		// have passed.
		timeoutSeconds = (timeoutSeconds < 10) ? 10 : timeoutSeconds;
		if (value.getPassedSeconds(now)>= timeoutSeconds) {
			return true;
		} else {
			return false;
		}
	}
}
