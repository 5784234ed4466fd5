/*
 * Scales report numbers by a factor read from the local context attribute dataConvert, optionally
 * forcing the number of decimals from dataPrecision. getConverter returns a cached shared instance
 * for each factor/precision text pair, or null when no factor is set. convert multiplies by the
 * factor, and convertFormatStr rewrites the decimal part of format patterns.
 * convertInputedJsonValue maps entered values back through the factor, dividing or multiplying.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.util.JsonUtil;
import com.dc.bicenter.util.NumberUtil;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;

public class UnitConverter implements INumberConverter {
    private BigDecimal factor;
    /**
     * -1 means the format pattern keeps its own decimals.
     */
    private int precision = -1;

    /**
     * Keyed by the raw factor and precision text, shared across all contexts.
     */
    private static ConcurrentHashMap<String, INumberConverter> converterCache = new ConcurrentHashMap<String, INumberConverter>();

    private UnitConverter(BigDecimal factor) {
        this.factor = factor;
    }

    private UnitConverter(BigDecimal factor, int precision) {
        this.factor = factor;
        this.precision = precision;
    }

    public static INumberConverter getConverter(IContext context) {
        String dataConvert = (String) context.getAttribute("dataConvert", IContext.ContextScope.local);
        String pStr = (String) context.getAttribute("dataPrecision", IContext.ContextScope.local);
        // A missing or unparsable precision leaves -1, but the cache key still uses the raw text,
        // for example "1000|null".
        int p = -1;
        try {
            p = Integer.parseInt(pStr);
        } catch (Exception e) {
            //nothing
        }
        if (dataConvert != null) {
            String key = String.format("%s|%s", dataConvert, pStr);
            if (!"1".equals(key)) {
                if (!converterCache.containsKey(key))
                    converterCache.put(key, new UnitConverter(new BigDecimal(dataConvert), p));
                return converterCache.get(key);
            }
        }
        return null;
    }

    public static String convertInputedJsonValue(String json, IContext context, boolean isLongUnit) {
        BigDecimal factor = null;
        try {
            String dataConvert = (String) context.getAttribute("dataConvert", IContext.ContextScope.local);
            if (dataConvert != null) {
                factor = new BigDecimal(dataConvert);
            }
        } catch (Exception e) {
            //nothing
        }
        // 转换过的值转换回原始值
        if (factor != null && factor.compareTo(new BigDecimal("1")) != 0) {
            // Each top-level key is expected to map to an object with a "val" string. Only values
            // that NumberUtil reports as numbers are rewritten.
            JSONObject obj = JsonUtil.String2JSONObject(json);
            for(String key : obj.keySet()){
                try {
                    JSONObject item = obj.getJSONObject(key);
                    String v = item.getString("val");
                    if (NumberUtil.isNumber(v)) {
                        BigDecimal value = NumberUtil.parseBigDecimal(v);
                        // Example: factor 1000 with val "5000" gives "5" when isLongUnit is true,
                        // and "5000000" otherwise.
                        if (isLongUnit)
                            value = value.divide(factor);
                        else
                            value = value.multiply(factor);
                        // toPlainString keeps the stored value out of exponent notation.
                        item.put("val", value.toPlainString());
                    }
                } catch (Exception e) {
                    // A failing entry is printed and left as it was, and the loop goes on with the
                    // remaining keys.
                    e.printStackTrace();
                }
            }
            json = obj.toString();
        }
        return json;
    }

    @Override
    public BigDecimal convert(BigDecimal value) {
        return this.factor.multiply(value);
    }

    @Override
    public String convertFormatStr(String formatStr) {
        // Example with precision 2: "#,##0.0" becomes "#,##0.00". With precision 0 it becomes
        // "#,##0". Patterns containing % are returned as they are.
        if (this.precision < 0)
            return formatStr;
        if (formatStr.indexOf("%") >= 0)
            return formatStr;
        if (formatStr.matches(".*[.]0+.*")) {
            return formatStr.replaceAll("[.]0+", buildPrecisionPattern());
        }
        return formatStr;
    }

    private String buildPrecisionPattern() {
        // Precision 0 drops the decimal point as well as the zeros.
        if (this.precision == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        sb.append(".");
        for (int i = 0; i < this.precision; i++) {
            sb.append("0");
        }
        return sb.toString();
    }

    public int getPrecision() {
        return this.precision;
    }
}
