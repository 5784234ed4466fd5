/*
 * Formats cell values according to an Excel-style format string made of up to four ";"-separated
 * sections (positive, negative, zero, text) plus an optional background-color entry. The
 * constructor parses the string once through parseSections, which fills the section FormatInfo
 * fields and backColor. format, parseNumber and getFormatInfo then only read that state. format
 * works by value type: null, infinite and NaN come first, then strings, dates and numbers. Numbers
 * go through getPattern and buildPattern into a "positive;negative" pattern that is handed to
 * NumberUtil.format.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.DateUtil;
import com.dc.bicenter.util.NumberUtil;
import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.text.DecimalFormat;
import java.util.Date;

/** Excel数据格式化。 */
public class ExcelDataFormater implements IDataFormater {
  /** 正数。 */
  private FormatInfo positiveFormat = new FormatInfo();

  /** 负数。 */
  private FormatInfo negativeFormat;

  /** 零。 */
  private FormatInfo zeroFormat;

  /** 文本。 */
  private FormatInfo textFormat;

  /** 背景色。 */
  private String backColor;

  /**
   * 使用格式{@link #ExcelDataFormater(String)}的新实例。
   * 
   * @param format
   */
  public ExcelDataFormater(String format) {
    // The format must be non-null, because parseSections calls startsWith on it straight away.
    parseSections(format);
  }

  @Override
  public boolean isText(Object value) {
    // textFormat can come from a leading "@" or from a fourth section, and it counts here only
    // when its parsed string is exactly "@".
    return value instanceof String
        && textFormat != null
        && "@".equalsIgnoreCase(textFormat.formatString);
  }

  @Override
  public String format(Object value, INumberConverter converter) {
    if (value == null) {
      return "";
    }

    if (NumberUtil.isInfinite(value)) {
      return "∞";
    }
    if (NumberUtil.isNaN(value)) {
      return Double.toString(Double.NaN);
    }

    if (value instanceof String) {
      String strVal = (String) value;
      // 文本格式或长度超过16的字符串原样返回
      if (isText(value) || strVal.trim().length() > 16) {
        return strVal;
      } else if (NumberUtil.isNumber(value)) {
        return format(NumberUtil.parseNumber((String) value), converter);
      } else {
        return (String) value;
      }
    }
    // 日期型
    if (value instanceof Date) {
      // Turns the Excel date format into the pattern DateUtil.convertDate takes: quotes are
      // removed, "/" becomes "-" and "h" becomes "H". For example, yyyy/mm/dd h:mm becomes
      // yyyy-mm-dd H:mm.
      String format =
          positiveFormat.getFormatString().replace("\"", "").replace("/", "-").replace("h", "H");
      // sp is the hour:minute (or minute-with-分) part. Its "m" means minutes, while every other
      // "m" is turned into "M" for month below.
      String sp = StringUtil.grep(format, "[hH]\\s*:\\s*m+|m+分");
      String[] slices = format.split(sp);

      StringBuilder strb = new StringBuilder();
      int i = 0;
      for (String slice : slices) {
        if (i == 1) {
          strb.append(sp);
        }
        strb.append(slice.replace("m", "M"));
        i++;
      }
      // When sp ends the format, split drops the trailing empty piece, so only one slice remains
      // and sp is appended here. For example, "yyyy-mm-dd H:mm" gives "yyyy-MM-dd H:mm".
      if (i == 1) {
        strb.append(sp);
      }
      try {
        return DateUtil.convertDate((Date) value, strb.toString());
      } catch (Exception e) {
        return value.toString();
      }
    }
    // 数值型
    if (isNumber(value)) {
      // Any zero, including 0.0, is passed as "0" so that getPattern can pick the zero section.
      String pattern = getPattern(((Number) value).doubleValue() == 0 ? "0" : ((Number) value).toString());
      try {
        if (converter != null) {
          pattern = converter.convertFormatStr(pattern);
        }
        return NumberUtil.format(value, pattern);
      } catch (BicenterException e) {
        throw e;
      } catch (Exception e) {
        throw new BicenterException("表样中未正确设置单元格格式！");
      }
    }

    return value.toString();
  }

  /**
   * 数值是否为负数。
   * 
   * @param value
   * @return 如果为负数则返回{@code true}，否则返回{@code false}。
   */
  private boolean isNegative(Number value) {
    // Goes by the textual sign, so a Double of -0.0 also counts as negative.
    return value.toString().indexOf("-") == 0;
  }

  /**
   * 解析出正、负、零、文本各个段的格式化信息。
   * 
   * @param formatStr 格式化。
   */
  private void parseSections(String formatStr) {
     // A leading "@" sets the text section and is stripped, so "@0.00" gives text "@" and positive
     // "0.00".
     if (formatStr.startsWith("@") ) {
        textFormat = new FormatInfo();
        textFormat.setFormatString("@");
        formatStr = formatStr.substring(1);
     }
    // A blank format also takes this branch: its only section is skipped, so positiveFormat keeps
    // its default instance.
    if (formatStr.indexOf(";") >= 0 || StringUtil.isNullOrBlank(formatStr)) {
      String[] formats = formatStr.split(";");
      int seenNum = 0;
      for (String format : formats) {
        // Empty sections use up no slot, so in "0.00;;0" the "0" becomes the negative section, not
        // the zero section.
        if (StringUtil.isNullOrBlank(format.trim())) {
          continue;
        }
        // A background-color entry can be in any position and takes no section slot. For example,
        // "0.00;background-color:#FF0000" sets backColor to "#FF0000".
        if (format.indexOf("background-color") >= 0) {
          backColor = format.replace("background-color", "").replace(":", "").trim();
        } else {
          // Sections fill positive, negative, zero and text in that order, and any further
          // sections are ignored.
          switch (seenNum) {
            case 0:
            	positiveFormat = parseFormat(format);
            	seenNum++;
            	break;
            case 1:
            	negativeFormat = parseFormat(format);
            	seenNum++;
            	break;
            case 2:
            	zeroFormat = parseFormat(format);
            	seenNum++;
            	break;
            case 3:
            	textFormat = parseFormat(format);
              seenNum++;
            	break;
            default:
        	    break;
          }
        }
      }
    } else { // 没有格式化分段
    	formatStr = formatStr.trim();
      // Without semicolons, everything from "background-color" to the end is the color, and only
      // the text before it is parsed as the positive format.
      int index = formatStr.indexOf("background-color");
      if (index >= 0) {
        backColor = formatStr.substring(index).replace("background-color", "").replace(":", "").trim();
        formatStr = formatStr.substring(0, index);
      }
      positiveFormat = parseFormat(formatStr);
    }
  }

  /**
   * 选择格式化信息。
   * 
   * @param value
   * @return 返回格式化信息。
   */
  private FormatInfo selectFormat(Number value) {
    // A missing negative or zero section falls back to the positive one.
    FormatInfo selected = positiveFormat;
    if (value.doubleValue() < 0 && negativeFormat != null) {
      selected = negativeFormat;
    } else if (value.doubleValue() == 0 && zeroFormat != null) {
    		selected = zeroFormat;
    }
 // backColor is written onto the stored section object itself, not onto a copy.
 selected.backcolor = backColor;
    return selected;
  }

  /**
   * 选择格式化信息。
   *
   * @param value
   * @return 返回格式化信息。
   */
  private FormatInfo selectFormat(String value) {
    FormatInfo selected = positiveFormat;
    // Only a leading "-" counts as negative and only the exact string "0" counts as zero, so "0.0"
    // uses the positive section.
    if (value.indexOf("-") == 0 && negativeFormat != null) {
      selected = negativeFormat;
    } else if (value.equals("0") && zeroFormat != null) {
    	selected = zeroFormat;
    }
    selected.backcolor = backColor;
    return selected;
  }

  /**
   * 获取数值的模板格式。零值使用零格式，否则使用合并后的正负格式。
   *
   * @param numStr 数值。
   * @return 模板格式
   */
  private String getPattern(String numStr) {
    String pattern = positiveFormat.formatString;
    // The zero section wins only for the exact string "0" and only when it is not blank.
    if (numStr.equals("0") && zeroFormat != null && !StringUtil.isNullOrBlank(zeroFormat.formatString)) {
      return zeroFormat.formatString;
    }
    return buildPattern();
  }

  /**
   * 构建最终的格式模板。即合并正负格式模板
   *
   * @return 最终的格式模板。
   */
  private String buildPattern() {
    String pattern = positiveFormat.formatString;
    // The negative section is joined only if it is non-blank and not "@". For example, "#,##0.00"
    // and "-#,##0.00" give "#,##0.00;-#,##0.00".
    if (negativeFormat != null && !StringUtil.isNullOrBlank(negativeFormat.formatString) && !"@".equals(negativeFormat.formatString)) {
      pattern += ";" + negativeFormat.formatString;
    }
    return pattern;
  }

  /**
   * 格式化字符串解析。解析颜色、加减符号的空格、格式化模板。
   * @param formatStr 单元格格式化模板
   * @return 格式化信息。
   */
  private FormatInfo parseFormat(String formatStr) {
    // The greedy bracket match takes the color, so "[Red]0.00" gives color "Red" and format
    // "0.00".
    String color = StringUtil.grep(formatStr, "\\[.+\\]");
    formatStr = formatStr.replace(color, "").trim();
    color = color.replace("[", "").replace("]", "").trim();
    FormatInfo formatInfo = new FormatInfo(color, formatStr);
    
    // "_(" and "_)" each record one padding blank, before or after the value, and are then
    // removed.
    if (formatStr.indexOf("_(") >= 0) {
    	formatInfo.setPreBlank(1);
    	formatStr = formatStr.replace("_(", "");
    }
    if (formatStr.indexOf("_)") >= 0) {
    	formatInfo.setPostBlank(1);
    	formatStr = formatStr.replace("_)", "");
    }
    
    formatStr = formatStr.trim();
    // A bare trailing "_" is padding, and an unescaped trailing ")" is dropped. Leading "_" and
    // "(" are handled the same way below.
    if (formatStr.endsWith("_")) {
    	formatInfo.setPostBlank(1);
    	formatStr = formatStr.substring(0, formatStr.length() - 1);
    } else if (formatStr.endsWith(")") && !formatStr.endsWith("\\)")) {
    	formatStr = formatStr.substring(0, formatStr.length() - 1); 
    }
    if (formatStr.startsWith("_")) {
    	formatInfo.setPreBlank(1);
    	formatStr = formatStr.substring(1); 
    } else if (formatStr.startsWith("(") && !formatStr.startsWith("\\(")) {
    	formatStr = formatStr.substring(1); 
    }
    
    // Backslashes are removed only after the parenthesis checks, so "\(0\)" keeps its parentheses
    // and becomes "(0)".
    formatStr = formatStr.replace("\\", "").trim();
    formatInfo.setFormatString(formatStr);
        
    return formatInfo;
  }

  /**
   * 判断是否为数值。
   *
   * @param value
   * @return 如果为数值返回{@code true}，否则返回{@code false}。
   */
  private boolean isNumber(Object value) {
    return value instanceof Number;
  }

  @Override
  public Number parseNumber(String value) {
    // Parsing uses the merged positive;negative pattern, and any failure is wrapped with the
    // offending string in the message.
    DecimalFormat df = new DecimalFormat(buildPattern());
    try {
      return df.parse(value);
    } catch (Exception e) {
      throw new BicenterException("无法将字符串转换为数值：" + value, e);
    }
  }

  @Override
  public FormatInfo getFormatInfo(Object value) {
    // A null value becomes an empty string and so takes the string path, which picks the positive
    // section.
    if (value == null) value = "";

    if (value instanceof Number) {
      return selectFormat((Number) value);
    } else {
      return selectFormat(value.toString());
    }
  }

}
