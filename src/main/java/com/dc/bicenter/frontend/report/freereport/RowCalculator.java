/*
 * Evaluates a cell formula against the other cells of the same report row. calcInRow parses the
 * formula and binds each variable to a value taken from the row, recursing into formula cells
 * through getCellValue. It then evaluates the formula and turns failures into "#Err" or an empty
 * string. shouldCal walks the same references beforehand, so a caller can put off a formula whose
 * inputs are not yet computed. Every cell reference is resolved by its column alone, as an index
 * into the row array.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.ParseException;
import com.dc.bicenter.expression.Variable;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.result.CellCoordinate;
import com.dc.bicenter.frontend.report.result.Coordinate;
import com.dc.bicenter.frontend.report.result.DataCell;
import com.dc.bicenter.frontend.report.result.FormulaDataCell;
import com.dc.bicenter.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class RowCalculator {
	
	/** 在当前行内计算公式的值，变量取自本行的单元格 */ 
	public static Object calcInRow(String formula, DataCell[] row, IContext context) throws ParseException {
		Expression expr = CalculateEngine.getEngine(null ).parseCalculator(formula);

		// Stays true only while every single-cell variable resolves to an empty string; a range
		// variable or any non-string value clears it.
		boolean allVarNull = true; 
		for (Variable var : expr.getVariables()) {
			Object value = null; 
			if ( var.getType() == Variable.Type.cell_range){
				var.setValue(collectRangeValues(row, var.getKey(), context));
				allVarNull = false; 
				// A range variable is bound to the whole list of values from collectRangeValues.
				continue; //TODO: 需要支持聚合函数
			} 
			
			else{
				value = getCellValue(row, var.getKey(), context);
				if ( value instanceof String ){
					// An empty string counts as 0, so "A1+B1" with A1 = 5 and B1 empty evaluates
					// as 5+0.
					if ( ((String )value).length() > 0){
						allVarNull = false; 
					} else {
						//如果是空，按0计算
						value = 0; 
					}
				} else {
					allVarNull = false; 
				}
				var.setValue(value);
			}
		}
		// Only when every variable was empty is "" returned instead of a result, so "A1+B1" with
		// both cells blank gives "" rather than 0.
		if ( expr.getVariables().size() > 0 && allVarNull){
			return ""; 
		}
		// An ArithmeticException, or a message containing "除数为零" (divisor is zero), yields an
		// empty string; any other failure yields "#Err". Both cases are logged.
		String errmsg = "#Err"; 
		try {
			return expr.getValue();
		}
		catch(ArithmeticException ex ){
			errmsg = "";
			LoggerAgent.warn(FormulaDataCell.class ,"公式运算出错！", ex); 
		}
		catch(Exception ex){
			if (ex.getMessage() != null && ex.getMessage().indexOf("除数为零") >= 0)
				errmsg = "";
			LoggerAgent.warn(FormulaDataCell.class ,"公式运算出错！", ex); 
		}
		return errmsg;
	}

	/** 首先判断所有变量是否已经准备好，如果没有准备好，暂时不计算 */
	public static boolean shouldCal(String formula, DataCell[] row ) throws ParseException {
		Expression expr = CalculateEngine.getEngine(null).parseCalculator(formula);
		for ( Variable var : expr.getVariables()){
			if ( !isVariableReady(row, var) ) {
				return false;
			}
		}
		return true;
	}
	
	/** 计算区间单元个的值，获得一个数组，如果需要聚合函数，应将当前行的参数作进一步的计算 */
	private static List<Object> collectRangeValues(DataCell[] row , String cellAlphaRange, IContext context) throws ParseException {
        // The first two cell names found in the range text are taken as its corners; columns are
        // walked in the outer loop and rows in the inner one.
        String[] rng = StringUtil.greps(cellAlphaRange, "[A-Z]+\\d+");
        String begin = rng[0];
        String end = rng[1];
        Coordinate<Integer> cellCoords = CellCoordinate.getCoordinate(begin);
        Coordinate<Integer> endCoords = CellCoordinate.getCoordinate(end);

        List<Object> ret = new ArrayList<Object>(); 
        for (int col = cellCoords.getX(); col <= endCoords.getX(); col++) {
            for (int row1 = cellCoords.getY(); row1 <= endCoords.getY(); row1++) {
                int colnum1 = col;
                int rownum1 = row1 + 1;
                // getCellValue looks only at the column, so a range that spans several rows
                // repeats each column's value once per row.
                Object val = getCellValue(row, CellCoordinate.getAlphabet(new Coordinate<Integer>(colnum1, rownum1, 0)), context );
                ret.add(val);
            }
        }
		return ret; 
	}

	/** 根据单元格坐标计算值 */ 
	private static Object getCellValue(DataCell[] row , String cellAlpha, IContext context) throws ParseException {
		// The row part of the reference is ignored: the column index picks the cell in the current
		// row, and a column past the end of the row throws.
		int colnum = CellCoordinate.getCoordinate(cellAlpha).getX();
		
		if (colnum >= row.length ){
			throw new RuntimeException(String.format("(%s)数据单元格中的公式%s中引用了不存在的单元格: %s",  cellAlpha, "", cellAlpha));
		}
		
		DataCell cell = row[colnum];
		Object ret = null ; 
		// A formula cell is computed recursively with the same row and context, and any error
		// becomes the text "Err(message)" instead of propagating.
		if ( cell instanceof FormulaDataCell){
			cell.setContext(context);
			String fmla = ((FormulaDataCell )cell).getFormula();
			try{
				ret = calcInRow(fmla, row, context  );
			}
			catch(Throwable t ){
				ret = String.format("Err(%s)", t.getMessage()); 
			}
		}
		else{
			ret =  cell.getLiteralValue();
			// Text is trimmed only for the tests: blank text becomes "", numeric text such as " 12
			// " becomes the parsed number, and any other text is returned untrimmed.
			if ( ret instanceof String ){
				//替换掉空字符串
				String str = ((String) ret).trim();
				if (StringUtil.isNullOrBlank(str))
					ret = "";
				
				if (NumberUtil.isNumber(str))
					ret = NumberUtil.parseNumber(str);
			}
		}
		return ret; 
	}

	/** 判断某个变量是否已经准备好，对于引用其他公式的单元格，需要其他公式也已经准备好，如果没有准备好，暂时不计算该单元格 */
	private static boolean isVariableReady(DataCell[] row, Variable var) throws ParseException {
		if ( var.getType() == Variable.Type.cell_range) {
			return isRangeReady(row, var.getKey());
		}
		else{
			return isCellReady(row, var.getKey() );
		}
	}

	private static boolean isRangeReady(DataCell[] row, String range ) throws ParseException {
        String[] rng = StringUtil.greps(range, "[A-Z]+\\d+");
        String begin = rng[0];
        String end = rng[1];
        Coordinate<Integer> cellCoords = CellCoordinate.getCoordinate(begin);
        Coordinate<Integer> endCoords = CellCoordinate.getCoordinate(end);
        for (int col = cellCoords.getX(); col <= endCoords.getX(); col++) {
            for (int row1 = cellCoords.getY(); row1 <= endCoords.getY(); row1++) {
                int colnum = col;
                int rownum = row1 + 1;
                if (!isCellReady(row, CellCoordinate.getAlphabet(new Coordinate<Integer>(colnum, rownum, 0)))) {
                	return false; 
                }
            }
        }
        return true; 
	}

	private static boolean isCellReady(DataCell[] row, String cell) throws ParseException {
		int colnum = CellCoordinate.getCoordinate(cell ).getX();

		if (colnum >= row.length ){
			throw new RuntimeException(String.format("(%s)数据单元格中的公式%s中引用了不存在的单元格: %s",  cell, "", cell));
		}
		
		DataCell datacell = row[colnum];
		// Readiness is recursive: a formula cell is ready only when all of its own references are
		// ready, and a literal cell is not ready while its value is still an Expression.
		if ( datacell instanceof FormulaDataCell){
			String fmla = ((FormulaDataCell )datacell).getFormula();
			return shouldCal(fmla,row ); 
		}
		else {
			//非公式单元格，值是一个公式，先不计算该单元格
			if (datacell.getValue() instanceof Expression){
				return false; 
			}
		}
		return true; 
	}
}
