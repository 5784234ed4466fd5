/*
 * Holds a comparison rule made of a left expression text, a relation word and a right expression
 * text. isTrue applies the relation to two values already computed by the caller, while the ref
 * getters parse one side's text to list the cells it uses.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.Variable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BooleanExpression implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The six relation words isTrue accepts; any other relation string makes it throw.
	 */
	static final String EQUAL = "等于";
	static final String NOT_EQUAL = "不等于";
	static final String GREATER = "大于";
	static final String GREATER_OR_EQUAL = "大于或等于";
	static final String LESS = "小于";
	static final String LESS_OR_EQUAL = "小于或等于";

	String left;
	String right;
	String relation;
	String comments;
	private String lastError;

	public BooleanExpression(String left, String relation, String right, String comments) {
		this.left = left;
		this.relation = relation;
		this.right = right;
		this.comments = comments;
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

    public String[] getLeftRefAliases() {
        return extractCellAliases(left);
    }

    public String[] getLeftRefCells() {
        return extractCellKeys( left );
    }

    public String[] getRightRefAliases() {
        return extractCellAliases(right);
    }

    public String[] getRightRefCells() {
        return extractCellKeys(right);
    }

    public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Picks the comparison by matching relation against the constants, ignoring case, and tests
	 * left.compareTo(right); for example GREATER with 5 and 3 gives a positive result, so true.
	 */
	public boolean isTrue(Comparable left,Comparable right){
		try{
			if(EQUAL.equalsIgnoreCase(relation)){
				return left.compareTo(right)==0;
			}else if(NOT_EQUAL.equalsIgnoreCase(relation)){
				return left.compareTo(right)!=0;
			}else if(GREATER.equalsIgnoreCase(relation)){
				return left.compareTo(right)>0;
			}else if(LESS.equalsIgnoreCase(relation)){
				return left.compareTo(right)<0;
			}else if(GREATER_OR_EQUAL.equalsIgnoreCase(relation)){
				return left.compareTo(right)>=0;
			}else if(LESS_OR_EQUAL.equalsIgnoreCase(relation)){
				return left.compareTo(right)<=0;
			}
		}catch(Exception e){
			// Any failure inside compareTo, such as values of unrelated types or a null left
			// value, is reported as this type-mismatch error.
			throw new BicenterException("比较数值的类型不一致");
		}
		// Reached only when no constant matched; it sits outside the try, so the type-mismatch
		// message never replaces it.
		throw new BicenterException(String.format("不能识别校验规则的关系字符串：%s", relation));
	}
	
    public String getLastError() {
        return lastError;
    }

    /**
     * Keeps the keys of cell-type variables in the order getVariables gives them, duplicates
     * included; a parse failure is rethrown wrapped in BicenterException.
     */
    private String[] extractCellKeys(String expression) {
        try {
            Expression exp = Expression.parse(expression);
            LinkedList<String> cells = new LinkedList<String>();
            for(Variable v : exp.getVariables()){
                if( v.getType() == Variable.Type.cell ){
                    cells.add(v.getKey());
                }
            }
            return cells.toArray(new String[cells.size()]);
        } catch (Exception e) {
            throw new BicenterException(e);
        }
    }

    private String[] extractCellAliases(String expression) {
        String[] cells = extractCellKeys(expression);
        Set<String> buf = new HashSet<String>();
        for(String c : cells){
            // Takes the text before the first "!", so key "x!A1" gives "x" and a key without "!"
            // stays whole; the set drops repeats and does not keep expression order.
            buf.add(c.split("!")[0]);
        }
        return buf.toArray(new String[buf.size()]);
    }

}
