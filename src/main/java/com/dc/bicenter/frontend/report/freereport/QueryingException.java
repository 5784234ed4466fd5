/*
 * BicenterException subtype for query failures; its constructors pass message and cause straight
 * to the superclass.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;

public class QueryingException extends BicenterException {

	public QueryingException(){}
	
	public QueryingException(String message) {
		super(message);
	}

	public QueryingException(String message,Throwable cause){
		super(message,cause);
	}

}
