/*
 * Contract for finding, saving and deleting a T, also saving a Throwable and producing a hash-code
 * string.
 */
package com.dc.bicenter.frontend.report.freereport;

/**
 * 定位器 接口
 * 
 * @param <T>
 */
public interface ILocator<T> {
	
	public T find();

	public void save(T workspace);
	
	public void save(Throwable ex);

	public void delete();
	
	public String genHashCode();
}
