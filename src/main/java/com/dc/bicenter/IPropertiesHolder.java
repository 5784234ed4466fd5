/*
 * Contract for reading and writing string properties by name.
 */
package com.dc.bicenter;

public interface IPropertiesHolder {
	public String getProperty(String name);

	public void setProperty(String name, String value);
}
