/*
 * Keeps one ExcelDataFormater per pattern string in a static map, creates it on first request and
 * reuses it afterwards.
 */
package com.dc.bicenter.frontend.report.result;

import java.util.HashMap;
import java.util.Map;

/** 格式器工厂，该格式器是基于Excel的格式进行格式化的。 */
public class FormaterFactory {
  /** 格式器集合。 */
  private static Map<String, IDataFormater> formaters = new HashMap<String, IDataFormater>();

  /**
   * 获取格式器。
   * 
   * @param format 格式化字符串。
   * @return 格式化器。
   */
  public static IDataFormater getFormater(String format) {
    if (!formaters.containsKey(format)) {
      formaters.put(format, new ExcelDataFormater(format));
    }

    // Two calls with "#,##0.00" return the same instance.
    return formaters.get(format);
  }
}
