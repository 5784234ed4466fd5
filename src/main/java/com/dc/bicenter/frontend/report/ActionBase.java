/*
 * Holds the shared descriptive state of a report action: type, name, caption, comments and a
 * disabled flag. Subclasses handle serialisation: they build a XOM element from the action, fill
 * the action back from one, and produce a JSON form.
 */
package com.dc.bicenter.frontend.report;

import nu.xom.Element;

public abstract class ActionBase {
	private String type;
	private String name;
	private String caption;
	private String comments;
	private boolean disabled;
	
	public String getType(){
		return type;
	}
	
	/**
	 * Protected, so only subclasses can fix the type.
	 */
	protected void setType(String type){
		this.type = type;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getCaption(){
		return caption;
	}
	
	public void setCaption(String caption){
		this.caption = caption;
	}
	
	public String getComments(){
		return comments;
	}
	
	public void setComments(String comments){
		this.comments = comments;
	}
	
	public boolean isDisabled(){
		return disabled;
	}
	
	public void setDisabled(boolean disabled){
		this.disabled = disabled;
	}

	
	public abstract Element toXml();
	public abstract void readXml(Element xmlNode);
	public abstract Object toJson();
}
