/*
 * Holds three values of one type T as x, y and z; the no-argument constructor leaves all three
 * null.
 */
package com.dc.bicenter.frontend.report.result;

import java.io.Serializable;

/**
 * Serializing succeeds only when the values held in x, y and z are themselves serializable.
 */
public class Coordinate<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private T x;
    private T y;
    private T z;
    
    public Coordinate() {
        
    }
    
    public Coordinate(T x, T y, T z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public T getX() {
        return x;
    }
    public void setX(T x) {
        this.x = x;
    }
    public T getY() {
        return y;
    }
    public void setY(T y) {
        this.y = y;
    }
    public T getZ() {
        return z;
    }
    public void setZ(T z) {
        this.z = z;
    }


}
