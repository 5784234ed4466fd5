/*
 * Holds the display formatting for one report value: a text colour, a background colour, a number
 * pattern defaulting to "#,##0.00", and leading and trailing blank settings. It is a plain mutable
 * bean, so callers can change any field through its setters.
 */
package com.dc.bicenter.frontend.report.result;

/** 格式化信息。 */
public class FormatInfo {
  /** 颜色。 */
  String color = "";
  /** 背景色。 */
  String backcolor = "";
  /** 格式化字符串，默认为'#,##0.00'。 */
  String formatString = "#,##0.00";
  /** 是否有前空格。 */
  int preBlank = 0;
  /** 是否有后空格。 */
  int postBlank = 0;

  /** 初始化一个{@link FormatInfo}的新实例。 */
  public FormatInfo() {
    super();
  }

  /**
   * 使用颜色和格式化字符串初始化{@link #FormatInfo(String, String)}的新实例。
   *
   * @param color
   * @param formatString
   */
  public FormatInfo(String color, String formatString) {
    // Only color and formatString are set here; backcolor stays "" and both blank settings stay 0.
    this.color = color;
    this.formatString = formatString;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public String getBackcolor() {
    return backcolor;
  }

  public void setBackcolor(String backcolor) {
    this.backcolor = backcolor;
  }

  public String getFormatString() {
    return formatString;
  }

  public void setFormatString(String formatString) {
    this.formatString = formatString;
  }

  public int getPreBlank() {
    return preBlank;
  }

  public void setPreBlank(int preBlank) {
    // Any int is stored unchecked, even though the field comment treats it as a yes/no flag.
    this.preBlank = preBlank;
  }

  public int getPostBlank() {
    return postBlank;
  }

  public void setPostBlank(int postBlank) {
    this.postBlank = postBlank;
  }
}
