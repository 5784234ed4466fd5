/*
 * Tells whether a throwable, or any throwable in its chain of causes, is an expression parse
 * failure, that is a TokenMgrError or a ParseException.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.expression.ParseException;
import com.dc.bicenter.expression.TokenMgrError;

public class ErrorHandler {

    /**
     * 判断是否异常是解析错误；
     * 已知解析错误有：
     * 1. 表仲表达式解析错误；
     */
    public static boolean isSyntextError(Throwable e){
        return isExpressionSyntextError(e);
    }

    /**
     * 判断是否异常是表仲表达式解析错误
     */
    public static boolean isExpressionSyntextError(Throwable e){
        // Follows getCause links until null; a null argument yields false at once.
        Throwable t = e;
        while(t != null){
            if(t instanceof TokenMgrError || t instanceof ParseException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
