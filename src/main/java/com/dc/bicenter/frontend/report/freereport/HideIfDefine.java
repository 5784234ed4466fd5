/*
 * Decides whether a report column is hidden. parse reads the cell's hideIf expression and optional
 * hideIf.val replacement value, and returns null when there is no expression. isHide evaluates the
 * expression with CalculateEngine against the current report parameters and requires a Boolean
 * result. isHideOld instead splits the expression into Condition objects, fills in parameter
 * values and hides only when every condition holds.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.result.DataCell;

import java.util.HashMap;

//用以定义列隐藏条件
public class HideIfDefine {
    private String expr;//隐藏条件表达式
    private String replaceVal;//被隐藏单元格的值


    /**
     * Callers must null-check the result; replaceVal can be null even when an expression exists.
     */
    public static HideIfDefine parse(DataCell cell) {
        String expr = cell.getProperty("hideIf");
        if (expr == null) {
            return null;
        }
        String replaceVal = cell.getProperty("hideIf.val");
        return new HideIfDefine(expr, replaceVal);
    }


    public HideIfDefine(String expr, String replaceVal) {
        this.expr = expr;
        this.replaceVal = replaceVal;
    }


    /***
     * 给定参数值，判断是否隐藏本列
     *
     * @param paramsHolder
     * @return true隐藏
     */
    public boolean isHide(ParametersHolder paramsHolder) {
        try {
            // Copies each parameter name into a plain map, taking each value through
            // paramsHolder.get rather than straight from getParamsMap.
            HashMap<String, Object> params = new HashMap<String, Object>();
            for (String paramName : paramsHolder.getParamsMap().keySet()) {
                Object m = paramsHolder.get(paramName);
                params.put(paramName, m);
            }

            Object result = CalculateEngine.getEngine(null).calculate(expr, params);
            // Only a Boolean result returns here; any other result, including null, falls through
            // to the exception after the try block.
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
        } catch (Throwable th) {
            // Any throwable from copying or evaluation is wrapped, and ErrorHandler picks the
            // syntax-error or calculation-error message.
            if (ErrorHandler.isSyntextError(th)) {
                throw new BicenterException(String.format("hideIf表达式： %s 语法出错！", expr), th);
            } else {
                throw new BicenterException(String.format("hideIf表达式： %s  运算出错！", expr), th);
            }
        }
        throw new BicenterException("hideIf 标注表达式必须返回一个 布尔值！");
    }


    /**
     * The conditions are joined by AND, so an empty condition array gives true, meaning the column
     * is hidden.
     */
    public boolean isHideOld(ParametersHolder paramsHolder) {
        Condition[] conditions = resolveConditions(paramsHolder);
        for (Condition condition : conditions) {
            if (!condition.isTrue()) {
                return false;
            }
        }
        return true;
    }

    //--私有方法区
    private Condition[] resolveConditions(ParametersHolder paramsHolder) {
        Condition[] conditions = Condition.parseConditions(expr);
        for (Condition condition : conditions) {
            // Operators other than @ and !@ get their operands rewritten through setParameters,
            // with false as its flag.
            if (!("@".equalsIgnoreCase(condition.getOp()) || "!@".equalsIgnoreCase(condition.getOp()))) {
                condition.setLeft(paramsHolder.setParameters(condition.getLeft(), false));
                condition.setRight(paramsHolder.setParameters(condition.getRight(), false));
            } else {
                //@ 和 !@ 运算符：以$开头的操作数按参数取值
                Object obj = null;
                // startsWith is checked before trim, so an operand with leading spaces stays
                // literal. For "$area", "__area_" is used if it has a non-null value; otherwise
                // "area" is used.
                if (condition.getLeft().startsWith("$")) {
                    //如果是变量，则取其值
                    String paramName = condition.getLeft().trim().substring(1);
                    if (paramsHolder.get(String.format("__%s_", paramName)) != null) {
                        paramName = String.format("__%s_", paramName);
                    }
                    // The operand becomes the looked-up value, which is null when neither name has
                    // a value.
                    condition.setLeft(paramsHolder.get(paramName));
                }
                if (condition.getRight().startsWith("$")) {
                    //如果是变量，则取其值
                    String paramName = condition.getRight().trim().substring(1);
                    if (paramsHolder.get(String.format("__%s_", paramName)) != null) {
                        paramName = String.format("__%s_", paramName);
                    }
                    condition.setRight(paramsHolder.get(paramName));
                }
            }
        }
        return conditions;
    }


    //--属性区
    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getReplaceVal() {
        return replaceVal;
    }

    public void setReplaceVal(String replaceVal) {
        this.replaceVal = replaceVal;
    }
}
