/*
 * Evaluates formula strings with the Expression parser, keeping one engine per session key. The
 * map-based calculate binds variables from the caller's values before evaluating.
 * substituteFunctionCalls replaces innermost calls with tags, one stack level per pass, then pops
 * the levels to restore each call through rewriteFunctionCall and expandSumRange.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.ParseException;
import com.dc.bicenter.expression.TokenMgrError;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.report.result.CellCoordinate;
import com.dc.bicenter.frontend.report.result.Coordinate;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CalculateEngine {
	private static HashMap<String,CalculateEngine> engines = new HashMap<String,CalculateEngine>();
	/**
	 * Synchronized so two first calls with one key cannot create two engines; a null or empty
	 * session ID shares the "default" engine.
	 */
	public synchronized static CalculateEngine getEngine(String sessionID){
		String key = sessionID;
		if( key==null || key.length()==0 ) key = "default";
		if( !engines.containsKey(key) ){
			engines.put(key, new CalculateEngine());
		}
		return engines.get(key);
	}
	
	public Expression parseCalculator(String calcExpression) throws ParseException {
		return Expression.parse(calcExpression);
	}

	/**
	 * Any failure, parse errors included, is returned as a "#Err(message)" string rather than
	 * thrown.
	 */
	public Object calculate(String calcExpression) {
		try {
			Expression expression = parseCalculator(calcExpression);
			return expression.getValue();
		} catch (Throwable e) {
			return String.format("#Err(%s)",e.getMessage());
		}	
	}

	public Object calculate(String calcExpression, Map<String, Object> varValues) {
		try {
			Expression expression = parseCalculator(calcExpression);
			String varKey;
			for (Variable v : expression.getVariables()) {
				switch (v.getType()) {
				case cell:
					// Cell variables are always assigned, getting null when the map lacks the key;
					// request and var variables are set only when a value is found.
					v.setValue(varValues.get(v.getKey())); 
					break;
				case request:
					varKey = Expression.parseRequestSessionKey(v.getKey());
					if( varValues.containsKey(varKey) ){
						v.setValue(varValues.get(varKey)); 
		        	}
					break;
				case var:
					varKey = Expression.parseVarKey(v.getKey());
					if( varValues.containsKey(varKey)){
						v.setValue(varValues.get(varKey)); 
					}else if( SystemVariablesManager.exist(null, varKey)){
						v.setValue(SystemVariablesManager.getValue(null, varKey)); 
					}
					break;
				default:
					break;
				}
			}
			return expression.getValue();
		} catch (TokenMgrError e){
			throw new BicenterException("表达式语法错误！", e);
		} catch (Throwable e) {
			return String.format("#Err(%s)",e.getMessage());
		}
	}
	
	/**
	 * 由内向外逐层把参数中不再含括号的函数调用替换为占位符，<br/>
	 * 再按相反顺序还原：SUM区间展开为单元格相加，其它函数调用前加$。
	 */
	private String substituteFunctionCalls(String calcExpression) {
		// Matches a call, or a bare parenthesised group, whose arguments hold no parentheses, that
		// is, the innermost level.
		String FUNC_PATTERN = "[a-zA-Z0-9]*\\s*[(][^()]*[)]";
		Stack<Map<String,String>> funcRecs = new Stack<Map<String,String>>();
		
		Map<String,String> funcCallRecs;
		String[] funcCalls = StringUtil.greps(calcExpression, FUNC_PATTERN);
		Integer arrayNo = 0;
		while( null!=funcCalls && funcCalls.length>0){
			funcCallRecs = new HashMap<String,String>();
			Arrays.sort(funcCalls, new Comparator<String>() {
				public int compare(String arg0, String arg1) {
					if( arg0.length()> arg1.length() ){
						return 1;
					}else if( arg0.length() < arg1.length() ){
						return -1;
					}
					return 0;
				}
			});
			for(String sub : funcCalls ){
				sub.replaceAll("[(][^()]*[)]","").trim();
				// Full-width brackets never match the pattern's ASCII parentheses, so the next
				// pass sees the enclosing call as innermost; numbers whose tag already occurs in
				// the text are skipped.
				String tagName = String.format("（%d）", arrayNo++);
				while( calcExpression.indexOf(tagName)>=0 ){
					tagName = String.format("（%d）", arrayNo++);
				}
				
				calcExpression = calcExpression.replace(sub, tagName);
				funcCallRecs.put(tagName,sub);
			}
			funcCalls = StringUtil.greps(calcExpression, FUNC_PATTERN );
			funcRecs.push(funcCallRecs);
		}

		Map<String, String> popMap;
		// For "SUM(A1:A2)*MAX(B1,ABS(C1))", pass one tags ABS(C1) as （0） and SUM(A1:A2) as （1）,
		// pass two tags MAX(B1,（0）) as （2）; popping rewrites （2） first, which brings （0） back into
		// the text for the older level to replace.
		while( !funcRecs.empty() ){
			popMap = funcRecs.pop();
			for(String tagName : popMap.keySet() ){
				String sub = popMap.get(tagName);
				String expression = rewriteFunctionCall(sub);
				calcExpression = calcExpression.replace(tagName, expression);
			}
		}
		return calcExpression;
	}

	/**
	 * 把函数转变为表达式
	 */
	private String rewriteFunctionCall(String funCall) {
		if( funCall.trim().startsWith("SUM") ){
			funCall = expandSumRange(funCall);
		}else if(funCall.matches("[a-zA-Z0-9]+\\s*[(][^()]*[)]")){
			return "$"+funCall;
		}
		return funCall;
	}

	private String expandSumRange(String funCall) {
		// Only a single two-cell range is expanded; any other SUM argument list is returned as is.
		if( funCall.matches("SUM\\s*[(]\\s*[A-Z]+\\d+\\s*[:]\\s*[A-Z]+\\d+\\s*[)]") ){
			String cellPattern="[A-Z]+\\d+";
			String[] cells = StringUtil.greps(funCall, cellPattern);
			String topLeft = cells[0];
			String bottomRight = cells[1];
			Coordinate topLeftCoordinate = CellCoordinate.getCoordinate(topLeft);
			Coordinate bottomRightCoordinate = CellCoordinate.getCoordinate(bottomRight);
			StringBuilder range = new StringBuilder();
			for(int x=(Integer)topLeftCoordinate.getX();x<=(Integer)bottomRightCoordinate.getX();x++){
				for( int y=(Integer)topLeftCoordinate.getY();y<=(Integer)bottomRightCoordinate.getY();y++){
					// Every coordinate between the two corners, both ends included, is appended
					// with a trailing "+", and the last "+" is cut below.
					range.append(CellCoordinate.getAlphabet(new Coordinate<Integer>(x, y+1, 0)));
					range.append("+");
				}
			}
			range.setLength(range.length()-1);
			return range.toString();
		}
		return funCall;		
	}

}
