/*
 * Evaluates a report cell whose value is a formula string against the other cells of a
 * ReportResultSet. prepareContext puts the result set and the hidden-column replacements into a
 * context, and attachCalculateContext gives a cell its position and that context. getValue then
 * parses the formula with CalculateEngine, fills each variable through resolveCellValue or
 * getRangeValues, and caches the result. A referenced cell that is itself a FormulaDataCell is
 * evaluated recursively with the same context.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.freereport.CalculateEngine;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaDataCell extends ContextAwareDataCell {
	private static final long serialVersionUID = 1L;
	private String formulaCache;
	/**
	 * Last successful result, returned while valueCached is true and formatted by getFormatInfo;
	 * it is null until the first successful evaluation.
	 */
	private Object cachedValue;
	private boolean valueCached = false;
	
	/**
	 * getValue and translateHiddenValue read back "resultSet" and "hideCols", so a context must
	 * pass through here before any formula is evaluated.
	 */
	public static IContext prepareContext(ReportResultSet resultset,Map<Integer,String> hideCols,IContext context) {
		context.setAttribute("hideCols", IContext.ContextScope.local, hideCols);
		context.setAttribute("resultSet", IContext.ContextScope.local, resultset);
		return context;
	}
	
	public static void attachCalculateContext(DataCell cell,int x,int y,IContext context) {
		// getCurrentRowIndex reads "_y" when calcSameRow is set; positions are stored as decimal
		// strings.
		cell.setProperty("_x", Integer.toString(x));
		cell.setProperty("_y", Integer.toString(y));
		cell.setContext(context);
	}
	
	public FormulaDataCell(){
	}
	
	/**
	 * Only base state is copied; the copy's formula and value caches start empty, so a clone never
	 * shares a computed result.
	 */
	public FormulaDataCell(FormulaDataCell other){
		super(other);
	}
		
	@Override
	public FormatInfo getFormatInfo()
	{
		return this.getFormater().getFormatInfo(cachedValue);
	}
	
	@Override
	public DataCell clone() {
		return new FormulaDataCell(this);
	}
	
	@Override
	public void setValue(Object value) {
		// Clearing both caches makes the next getFormula and getValue read the new value instead
		// of the old formula or result.
		super.setValue(value);
		formulaCache = null;
		valueCached = false;
	}
	
	@Override
	protected Object getValue(IContext context) {
		if(valueCached)
			return cachedValue;
		String formula = getFormula();
		// A non-String value field holds no formula and is returned as is.
		if(formula == null){
			return this.getValueField();
		}

		formula = formulaCache;
		
		ReportResultSet resultSet =(ReportResultSet) context.getAttribute("resultSet");
		if(resultSet == null)
			throw new RuntimeException("can't find resultset in the context!");
		
		// This is returned when evaluation throws. It becomes "" for an ArithmeticException or for
		// a message containing the engine's division-by-zero text. Failures are not cached, so the
		// next call evaluates again.
		String error = "#Err";
		try
		{
			Expression exp = CalculateEngine.getEngine(null).parseCalculator(formula);
			List<Variable> vars = exp.getVariables();
			Object obj;
			// This stays true only if every single-cell variable gave an empty string and no range
			// was used; such blanks are fed to the expression as 0. Example: "A1+B1" with both
			// cells blank returns "" unevaluated, while with only A1 blank it computes 0+B1.
			boolean hasEmptyCell = true;
			for(Variable var:vars)
			{
				obj = null;
				if(var.getType() == Variable.Type.cell_range){
					obj = getRangeValues(resultSet,var.getKey(),context);
					hasEmptyCell = false;
				}
				else {
					obj = resolveCellValue(resultSet,var.getKey(),context);
					if(obj instanceof String){
						if(((String)obj).length()>0)
							hasEmptyCell = false;							
						else
							obj = 0;
					}
					else
						hasEmptyCell = false;
				}
				
				var.setValue(obj);
			}
			if(vars.size()>0){
				if(hasEmptyCell){
					return "";
				}				
			}
			obj = exp.getValue();
			cachedValue = obj;
			valueCached = true;
			return obj;
		}
		catch(ArithmeticException e){
			error = "";
			LoggerAgent.warn(FormulaDataCell.class, "公式运算出错！", e);
		}
		catch(Exception e)
		{
			if(e.getMessage() != null && e.getMessage().indexOf("除数为零")>=0)
				error = "";
			LoggerAgent.warn(FormulaDataCell.class, "公式运算出错！", e);
		}
		return error;
	}
	
	public String getFormula() {
		// Only a String value field counts as a formula; otherwise the cache stays null and the
		// field is rechecked on each call.
		if(formulaCache == null) {
			Object valueField = this.getValueField();
			if(valueField instanceof String)
				formulaCache = (String) valueField;
		}
		return formulaCache;
	}
	
	private boolean isCalcSameRow() {
		return "T".equalsIgnoreCase(getProperty("calcSameRow"));
	}
	
	private int getCurrentRowIndex(IContext context) {
		String rowProp = getProperty("_y");
		if(rowProp == null)
			throw new RuntimeException("上下文中未定义同行计算的行标识！");
		return Integer.parseInt(rowProp);
	}
	
	private List<Object> getRangeValues(ReportResultSet resultSet,String range,IContext context) {
		// The first two references are the corners. Values are collected column by column, and in
		// same-row mode only the current row is read, so "A1:C5" yields three values.
		String[] ps = StringUtil.greps(range, "[A-Z]+\\d+");
		String begin = ps[0];
		String end = ps[1];
		Coordinate beginc = CellCoordinate.getCoordinate(begin);
		Coordinate endc = CellCoordinate.getCoordinate(end);
		int fromLine = (Integer) beginc.getY();
		int toLine = (Integer) endc.getY();
		if(isCalcSameRow())
			fromLine = toLine = getCurrentRowIndex(context);
		List<Object> values = new ArrayList<Object>();
		for(int col = (Integer) beginc.getX();col <= (Integer) endc.getX();col++){
			for(int line = fromLine;line <= toLine;line ++){
				values.add(resolveCellValue(resultSet, CellCoordinate.getAlphabet(new Coordinate<Integer>(col,line+1,0)), context));
			}
		}
		return values;
	}
	
	private String expandSumRange(String formula) {
		// Only the exact form SUM(ref:ref), spaces allowed, is expanded; any other text comes back
		// unchanged.
		if(formula.matches("SUM\\s*[(]\\s*[A-Z]+\\d+\\s*[:]\\s*[A-Z]+\\d+\\s*[)]")){
			String[] ps = StringUtil.greps(formula, "[A-Z]+\\d+");
			String begin = ps[0];
			String end = ps[1];
			Coordinate beginc = CellCoordinate.getCoordinate(begin);
			Coordinate endc = CellCoordinate.getCoordinate(end);
			StringBuilder sb = new StringBuilder();
			for(int col = (Integer) beginc.getX();col <= (Integer) endc.getX();col++){
				for(int line = (Integer) beginc.getY();line <= (Integer) endc.getY();line ++){
					sb.append(CellCoordinate.getAlphabet(new Coordinate<Integer>(col,line+1,0)));
					sb.append("+");
				}
			}
			sb.setLength(sb.length()-1);
			return sb.toString();
		}
		return formula;
	}

	// Replaces function calls with placeholders, innermost first, then substitutes them back converted.
	private String preprocessFormula(String formula) {
		// This matches an optional name followed by a parenthesized group holding no further
		// parentheses, which means only innermost groups match.
		String pattern = "[a-zA-Z0-9]*\\s*[(][^()]*[)]"; 
		Stack<Map<String,String>> paramStack = new Stack<Map<String,String>>(); 
		Map<String,String> paramMap;
		String[] p;
		p = StringUtil.greps(formula, pattern);
		Integer seq = 0;

		while(p != null && p.length >0){
			paramMap = new HashMap<String,String>();
			Arrays.sort(p,new Comparator<String>(){
				public int compare(String o1, String o2) {
				if(o1.length()>o2.length())return 1;
				if(o1.length()<o2.length())return -1;
				return 0;
			}});
			for(String pp:p){
				String ssc = pp.replaceAll("[(][^()]*[)]","").trim();
				// Placeholders use full-width parentheses, which the pattern does not match. Once
				// a group is replaced, the enclosing group becomes innermost on the next pass; the
				// counter skips placeholder text already present.
				String val = String.format("（%d）",seq++);
				while(formula.indexOf(val)>=0)
					val = String.format("（%d）",seq++);
				formula = formula.replace(pp, val);
				paramMap.put(val, pp);
			}
			p = StringUtil.greps(formula, pattern);
			paramStack.push(paramMap);
		}
		// Outer levels come off the stack first, and their restored text still holds inner
		// placeholders for later pops. Example: "IF(SUM(A1:A2)>0,1,0)" is first reduced to （1）. It
		// is then restored as "$IF(（0）>0,1,0)" and finally as "$IF(A1+A2>0,1,0)", assuming SUM
		// expands to A1+A2.
		while(!paramStack.empty()){
			paramMap = paramStack.pop();
			for(String key:paramMap.keySet()){
				formula = formula.replace(key, convertFormulaToken(paramMap.get(key)));
			}
		}
		formula = formula.replace("<>", "!=");
		// A lone "=" after any character other than <, >, ! or = becomes "==", so "A1=1" turns
		// into "A1==1". The Set keeps each match once, so a repeated comparison is not widened
		// twice.
		p = StringUtil.greps(formula, "[^><!=]{1}=+");
		Set<String> pp = new HashSet<String>();
		for(String s:p){
			if(!s.contains("=="))
				pp.add(s);
		}
		for(String s:pp){
			formula = formula.replace(s, s+"=");
		}
		
		LoggerAgent.debug(FormulaDataCell.class, formula);	
		return formula;
	}
	
	private String convertFormulaToken(String token) {
		if(token.trim().startsWith("SUM"))
		{
			return expandSumRange(token);
		}
		if(token.matches("[a-zA-Z0-9]+\\s*[(][^()]*[)]"))
			return "$"+token;
		return token;
	}
	
	private Object translateHiddenValue(Integer colIdx, Object value,IContext context) {
		// A non-null replacement for the column stands in for the real value; a missing map or key
		// keeps the value.
		Map<Integer,String> hideDatas = (Map<Integer,String>) context.getAttribute("hideCols");
		if(hideDatas == null){
			return value;
		}
		if(hideDatas.containsKey(colIdx)){
			Object replace = hideDatas.get(colIdx);
			if(null != replace)
				return replace;
		}
		return value;
	}
	
	
	private Object resolveCellValue(ReportResultSet resultSet,String cellName,IContext context){
		CellAddress addr = parseCellReference(cellName);
		
		// Only upper bounds are checked. In same-row mode the bounds check uses the referenced row
		// while the read uses the current row.
		if(addr.column < resultSet.getDataColCount()&& addr.row < resultSet.getDataRowCount()){
			int line = addr.row;
			if(isCalcSameRow())
				line = getCurrentRowIndex(context);
			DataCell cell = resultSet.getCells().getCell(addr.column, line);
			cell.setNumberConverter(UnitConverter.getConverter(context));
			Object value = null;
			// Literal strings are trimmed: blank text becomes "", numeric text becomes a number,
			// and other text stays a string.
			if(cell instanceof FormulaDataCell){
				cell.setContext(context);
				value = ((FormulaDataCell)cell).getValue();
			}
			else{
				value = cell.getLiteralValue();
				if(value instanceof String){
					String v = ((String)value).trim();
					if(StringUtil.isNullOrBlank(v))
						value = "";
					else if(NumberUtil.isNumber(v)){
						value = NumberUtil.parseNumber(v);
					}
				}
			}
			return translateHiddenValue(addr.column, value, context);
		}
		else
		{
			throw new RuntimeException(String.format("(%s)数据单元格中的公式%s中引用了不存在的单元格: %s", this.getProperty("pos"),"",cellName));
		}
	}
	
	// Converts a reference such as "AB12" to zero-based column and row indices.
	private CellAddress parseCellReference(String cellName){
		// Letters are read as bijective base 26 and made zero-based, and the row is the digits
		// minus one. Example "AB12": B gives 1 and A one place left adds 1×26, so the column is 27
		// and the row is 11.
		cellName = cellName.toUpperCase();
		boolean match = Pattern.matches("[A-Z]+\\d+", cellName);
		if(!match){
			throw new RuntimeException(String.format("不支持的函数或变量：%s",cellName));
		}
		CellAddress address = new CellAddress();
		Pattern p = Pattern.compile("[A-Z]+");
		Matcher m = p.matcher(cellName);
		String colStr = null;
		int col = 0,row = 0;
		if(m.find()){
			colStr = m.group();
		}
		else
			throw new RuntimeException("unknow viaralbes!");
		row =Integer.parseInt(cellName.substring(colStr.length()))-1;
		col = colStr.charAt(colStr.length()-1)-'A'+1-1;
		for(int i = 1;i<colStr.length();i++){
			int j = colStr.charAt(colStr.length()-i-1)-'A'+1;
			for(int k=0;k<i;k++){
				j*=26;
			}
			col += j;
		}
		address.column = col;
		address.row = row;
		return address;
	}
	
	private class CellAddress{
		public int column;
		public int row;
	}
	
	@Override
	protected void guard() {
		if(this.getContext() == null){
			// A cell without a context is allowed only when its formula contains no cell
			// reference.
			if(StringUtil.greps(getFormula(), "[A-Z]+\\d+").length>0)
				throw new RuntimeException("this datacell need context info!");
		}
	}
	
}
