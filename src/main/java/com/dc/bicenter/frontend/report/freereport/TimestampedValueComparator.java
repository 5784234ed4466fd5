/*
 * Orders TimestampedValue objects by their time, oldest first, or newest first when built with
 * reverse true, by negating Date.compareTo.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.Comparator;

public class TimestampedValueComparator implements Comparator<TimestampedValue> {
    private boolean reverse =false;
    public TimestampedValueComparator(boolean reverse){
        this.reverse=reverse;
    }
    @Override
    public int compare(TimestampedValue a, TimestampedValue b) {
        if(reverse)
            return -1*a.getTime().compareTo(b.getTime());
        return a.getTime().compareTo(b.getTime());
    }
}
