/*
 * Holds either a value or an error, and isErrorOccured is true whenever an error has been set,
 * whatever the value is.
 */
package com.dc.bicenter.frontend.report.freereport;

public class AsyncResult<T> {
    private Throwable err;
    private T value;
    
    public boolean isErrorOccured(){
        return err!=null;
    }

    public Throwable getErr() {
        return err;
    }

    public void setErr(Throwable err) {
        this.err = err;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
    
    
}
