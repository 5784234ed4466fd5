/*
 * Pairs a value of any type with the Date it was recorded, and orders such pairs by that date so
 * sorting puts the oldest first.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.Date;

/**
 * 带时间戳的值
 */
public class TimestampedValue<T> implements Comparable{
  private T value;
  private Date time;

  public TimestampedValue() {
  }
  public TimestampedValue(T value,Date time) {
    this.value=value;
    this.time =time;
  }
  /**
   * Integer division truncates, so times 2500 ms apart give 2; the result is negative if now is
   * before time.
   */
  public long getPassedSeconds(Date now){
    return (now.getTime()-time.getTime())/1000;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  public Date getTime() {
    return time;
  }

  public void setTime(Date time) {
    this.time = time;
  }

  @Override
  public int compareTo(Object o) {
    TimestampedValue obj=(TimestampedValue)o;
    return this.getTime().compareTo(obj.getTime());
  }
}
