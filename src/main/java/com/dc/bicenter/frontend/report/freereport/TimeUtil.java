/*
 * Gives the absolute time between two dates, so argument order does not matter.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.Date;

public class TimeUtil {
    public static long intervalMs(Date from, Date to) {
        long interval = to.getTime()-from.getTime();
        if(interval<0) interval=-interval;
        return interval;
    }

    /**
     * Divides before taking the absolute value: 1500 ms in either direction gives 1.
     */
    public static long intervalSecs(Date from, Date to) {
        long interval = (to.getTime()-from.getTime())/1000;
        if(interval<0) interval=-interval;
        return interval;
    }
}
