/*
 * Holds one rule for flagging measure values as exceptional: the measure and dimension it watches,
 * how matching cells are shown (fore colour, back colour, marker), the hierarchy levels it applies
 * to, and the trigger condition. The same state goes through two formats with different names:
 * readJson/toJson use keys such as "measure" and a nested "present" object, while readXml/toXml
 * use attributes such as "fcolor" and "meassureDim", so each reader pairs only with its own
 * writer. Both readers append to the existing scopes map and reuse any existing TrigerRule.
 * toJson, toXml and getTrigerRuleDescription dereference trigerRule, so a reader or setTrigerRule
 * must run first.
 */
package com.dc.bicenter.frontend.report;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.JsonUtil;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.util.XmlUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Element;

public class ExceptionDefine{
	
	/**
	 * Non-static inner class, so it can only be created through an enclosing ExceptionDefine; its
	 * public fields are written directly by both readers.
	 */
	public class TrigerRule{
		public String valueType;
		public String relation;
		public String value1, value2;
		
		@Override
		public String toString(){
			// A null relation or valueType throws NullPointerException, since equals is called on
			// them.
			String field = valueTypeLabel();
			
			if (relation.equals("bigger")){return String.format("%s %s %s", field, ">", value1);}
			else if (relation.equals("smaller")){return String.format("%s %s %s", field, "<", value1);}
			else if (relation.equals("equals")){return String.format("%s %s %s", field, "=", value1);}
			else if (relation.equals("range")){return String.format("%s > %s > %s", value2, field, value1);}
			else throw new BicenterException("未知的异常值关系运算符！");
		}

		private String valueTypeLabel() {
			if (valueType.equals("value")){
				return "指标值";
			}
			// Any valueType other than "value" yields an empty label, so the condition then starts
			// with a space, e.g. " > 100".
			return "";
		}
		
	}
	
	private String name;
	private String description;
	private String measureName;
	private String measureDimName;
	private String foreColor;
	private String backColor;
	private String marker;
	private TrigerRule trigerRule;
	/**
	 * Hierarchy name to level numbers; insertion order is kept so both writers emit hierarchies in
	 * read order, and getScopes hands out this live map.
	 */
	private Map<String, List<Integer>> scopes = new LinkedHashMap<String,List<Integer>>();

	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public String getMeasureName(){
		return measureName;
	}
	
	public void setMeasureName(String name){
		this.measureName = name;
	}
	
	public String getMeasureDimName(){
		return measureDimName;
	}
	
	public void setMeasureDimName(String dimName){
		this.measureDimName = dimName;
	}
	
	public String getForColor(){
		return foreColor;
	}
	
	public void setForColor(String color){
		this.foreColor = color;
	}
	
	public String getBackColor(){
		return backColor;
	}
	
	public void setBackColor(String color){
		this.backColor = color;
	}
	
	public String getMarker(){
		return marker;
	}
	
	public void setMarker(String marker){
		this.marker = marker;
	}
	
	public String getTrigerRuleDescription(){
		// Throws NullPointerException while no rule has been read or set.
		return this.trigerRule.toString();
	}
	
	public TrigerRule getTrigerRule(){
		return this.trigerRule;
	}
	
	public void setTrigerRule(TrigerRule trigerRule){
		this.trigerRule = trigerRule;
	}

	public Map<String, List<Integer>> getScopes(){
		return scopes;
	}
	
	public void readJson(String jsonString){
		// Every key is required; a missing one throws and is rethrown as BicenterException,
		// leaving the fields assigned before it already overwritten.
		try {
			JSONObject def = JsonUtil.String2JSONObject(jsonString);
			this.name = def.getString("name");
			this.description = def.getString("description");
			this.measureName = def.getString("measure");
			this.measureDimName = def.getString("measureDim");
			
			JSONObject present = def.getJSONObject("present");
			this.backColor = present.getString("backcolor");
			this.foreColor = present.getString("forcolor");
			this.marker = present.getString("marker");
			
			JSONObject scopesObject = def.getJSONObject("scopes");
			// getNames returns null for an empty object, so this check skips an empty "scopes"
			// instead of iterating null.
			if (JSONObject.getNames(scopesObject) != null)
				for(String hier : JSONObject.getNames(scopesObject)){ 
					if (!this.scopes.containsKey(hier))
						this.scopes.put(hier, new ArrayList<Integer>());
					
					JSONArray levels = scopesObject.getJSONArray(hier);
					for(int i=0; i<levels.length(); ++i)
						this.scopes.get(hier).add(Integer.parseInt(String.valueOf(levels.get(i))));
				}
			
			// An existing rule object is filled in place, so a TrigerRule passed to setTrigerRule
			// earlier is changed too.
			if(trigerRule == null)
				this.trigerRule = new TrigerRule();
			JSONObject trigerRuleObject = def.getJSONObject("trigerRule");
			trigerRule.valueType = trigerRuleObject.getString("valueType");
			trigerRule.relation = trigerRuleObject.getString("relation");
			trigerRule.value1 = trigerRuleObject.getString("value1");
			trigerRule.value2 = trigerRuleObject.getString("value2");
			
		} catch (Exception e) {
			throw new BicenterException(e.getMessage(), e);
		}
		
	}

	public JSONObject toJson() {
		try {
			JSONObject result = new JSONObject();
			result.put("name", this.name);
			result.put("description", this.description);
			result.put("measure", this.measureName);
			result.put("measureDim", this.measureDimName);
			
			JSONObject present = new JSONObject();
			present.put("backcolor", this.backColor);
			present.put("forcolor", this.foreColor);
			present.put("marker", this.marker);
			result.put("present", present);
			
			JSONObject scopesObject = new JSONObject();
			for (String hier : this.scopes.keySet()) 
				scopesObject.put(hier, toJsonArray(this.scopes.get(hier)));
			result.put("scopes", scopesObject);
			
			JSONObject trigerRuleObject = new JSONObject();
			trigerRuleObject.put("valueType", this.trigerRule.valueType);
			trigerRuleObject.put("relation", this.trigerRule.relation);
			trigerRuleObject.put("value1", this.trigerRule.value1);
			trigerRuleObject.put("value2", this.trigerRule.value2);
			result.put("trigerRule", trigerRuleObject);
			
			return result;
		} catch (Exception e) {
			throw new BicenterException(e.getMessage(), e);
		}
	}
	
	/**
	 * Levels go in as JSON numbers, e.g. [1, 3] stays [1,3].
	 */
	private JSONArray toJsonArray(List<Integer> levels){
		JSONArray result = new JSONArray();
		for(Integer lev : levels)
			result.put(lev);
		return result;
	}
	
	public Element toXml(){
		// The element name is the runtime class's simple name, which readXml checks, so each class
		// reads only elements it wrote under its own name.
		Element elem = new Element(this.getClass().getSimpleName());
		elem.addAttribute(new Attribute("name", name));
		elem.addAttribute(new Attribute("description", description));
		elem.addAttribute(new Attribute("measure", measureName));
		elem.addAttribute(new Attribute("meassureDim", measureDimName));
		elem.addAttribute(new Attribute("fcolor", foreColor));
		elem.addAttribute(new Attribute("bcolor", backColor));
		elem.addAttribute(new Attribute("marker", marker));
		
		elem.appendChild(scopesToXml());
		elem.appendChild(ruleToXml());
		return elem;
	}

	public void readXml(Element xmlNode){
		if (!xmlNode.getLocalName().equals(this.getClass().getSimpleName()))
			throw new BicenterException("xmlNode is not exceptionDef");
		
		// Missing attributes default to empty strings, unlike readJson, which fails on a missing
		// key.
		name = XmlUtil.readAttr(xmlNode, "name", "");
		description = XmlUtil.readAttr(xmlNode, "description", "");
		backColor = XmlUtil.readAttr(xmlNode, "bcolor", "");
		foreColor = XmlUtil.readAttr(xmlNode, "fcolor", "");
		marker = XmlUtil.readAttr(xmlNode, "marker", "");
		measureName = XmlUtil.readAttr(xmlNode, "measure", "");
		measureDimName = XmlUtil.readAttr(xmlNode, "meassureDim", "");
		
		// Children are handled in document order; anything but "rule" or "scopes" throws, and
		// without a "rule" child trigerRule keeps its previous value.
		for(int i=0; i<xmlNode.getChildElements().size(); ++i){
			Element elem = xmlNode.getChildElements().get(i);
			if ("rule".equals(elem.getLocalName())){
				readRuleXml(elem);
			}
			else if ("scopes".equals(elem.getLocalName())){
				readScopesXml(elem);
			}
			else throw new BicenterException("未知的节点类型！");
		}
	}
	
	private Element scopesToXml(){
		Element elem = new Element("scopes");
		for(String hier : scopes.keySet()){
			Element item = new Element("item");
			item.addAttribute(new Attribute("hier", hier));
			
			StringBuilder strLevels = new StringBuilder();
			for(Integer level : scopes.get(hier)){
				strLevels.append(level.toString());
				strLevels.append(",");
			}
			// Levels [1, 3] become levels="1,3"; an empty list gives levels="".
			if (strLevels.length() > 0)
				strLevels.setLength(strLevels.length()-1); //去掉最后的逗号
			item.addAttribute(new Attribute("levels", strLevels.toString()));
			elem.appendChild(item);
		}
		
		return elem;
	}
	
	private void readScopesXml(Element xmlNode){
		for(int i=0; i<xmlNode.getChildElements().size(); ++i){
			Element elem = xmlNode.getChildElements().get(i);
			String hier = XmlUtil.readAttr(elem, "hier", "");
			
			if (!scopes.containsKey(hier)) scopes.put(hier, new ArrayList<Integer>());
			
			String strLevels = XmlUtil.readAttr(elem, "levels", "");
			// Blank pieces are skipped, so levels="" adds the hierarchy with an empty list.
			String[] levs = strLevels.split(",");
			for(String level : levs){
				if (StringUtil.isNullOrBlank(level.trim())) continue;
				scopes.get(hier).add(Integer.parseInt(level));
			}
		}
	}
	
	private Element ruleToXml(){
		Element elem = new Element("rule");
		elem.addAttribute(new Attribute("valueType", this.trigerRule.valueType));
		elem.addAttribute(new Attribute("relation", this.trigerRule.relation));
		// Attribute names val1/val2 differ from the JSON keys and are matched only by readRuleXml.
		elem.addAttribute(new Attribute("val1", this.trigerRule.value1));
		elem.addAttribute(new Attribute("val2", this.trigerRule.value2));
		return elem;
	}
	
	private void readRuleXml(Element xmlNode){
		// Missing attributes become empty strings; an empty relation later makes toString throw.
		if (this.trigerRule==null) this.trigerRule = new TrigerRule();
		this.trigerRule.valueType = XmlUtil.readAttr(xmlNode, "valueType", "");
		this.trigerRule.relation = XmlUtil.readAttr(xmlNode, "relation", "");
		this.trigerRule.value1 = XmlUtil.readAttr(xmlNode, "val1", "");
		this.trigerRule.value2 = XmlUtil.readAttr(xmlNode, "val2", "");
	}

}
