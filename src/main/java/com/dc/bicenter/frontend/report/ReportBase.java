/*
 * Abstract base for report definitions that keeps the shared title, subtitle, author, description
 * and publish day, and leaves type, version, file type and XML reading and writing to subclasses.
 * The publish day is never null inside: INVALID_DAY marks it unset.
 */
package com.dc.bicenter.frontend.report;

import com.dc.bicenter.frontend.report.freereport.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nu.xom.Element;

public abstract class ReportBase implements java.io.Serializable {

	private String title;
	private String subtitle;
	private String author;
	private String description;
	//不晚于该日期的发布日视为未设置
	public static final Date INVALID_DAY = new GregorianCalendar(1999, 1, 1).getTime();
	private Date publishDay = INVALID_DAY; 
	
	public abstract String getType();
	public abstract int getVersion();
	public abstract FileType getFileType();
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getDescriptionParagraphs(){
		if (StringUtil.isNullOrBlank(this.description))
			return new String[0];
		
		// Lines are trimmed and blank ones dropped, so "a\n\n  b \r\n" gives ["a", "b"]; null or
		// blank text gives an empty array.
		String[] lines = this.description.split("\n");
		List<String> paras = new ArrayList<String>();
		for(String para : lines){
			String trimmed = para.trim();
			if (StringUtil.isNullOrBlank(trimmed)) continue;
			paras.add(trimmed);
		}
		return paras.toArray(new String[paras.size()]);
	}
	
	public Date getPublishDay() {
		// Any date at or before the marker reads back as null, so an earlier real date looks
		// unset.
		return publishDay.compareTo(INVALID_DAY)<=0 ? null : publishDay;
	}

	public void setPublishDay(Date publishDay) {
		// Null is stored as the marker so getPublishDay never compares against null.
		if (publishDay==null ){
			this.publishDay = INVALID_DAY;
		}
		else{
			this.publishDay = publishDay;
		}
	}
	
	public abstract Element toXml();
	public abstract void readXml(Element xmlNode);
	
}
