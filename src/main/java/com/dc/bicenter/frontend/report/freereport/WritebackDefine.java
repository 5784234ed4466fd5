/*
 * Extends DbStorageDefine with a map of field mappings, each describing where a value comes from,
 * its type, and whether it serves as data or as a condition. Mappings are added one field at a
 * time. They are then read back through views that keep only the mappings of one mapType, compared
 * ignoring case. Each view builds a new map but holds the same MapDefine objects.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.util.NumberUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WritebackDefine extends DbStorageDefine{
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by the field string given to addFieldMappingMap, so adding the same field again
     * replaces the earlier mapping.
     */
    private Map<String, MapDefine> fieldMappings=new HashMap();
    
    public void addFieldMappingMap(String field, MapDefine define){
        fieldMappings.put(field, define);
    }
    
    public Map<String, MapDefine> getFieldViarableMap(){
        return filterByMapType("报表变量");
    }
    
    public Map<String, MapDefine> getConstanceMap(){
        return filterByMapType("常量");
    }
    
    /**
     * Unlike filterByMapType, this view is keyed by each mapping's val rather than its field. Two
     * mappings with the same val therefore collapse into one, and which one survives depends on
     * HashMap iteration order.
     */
    public Map<String, MapDefine> getColFiledMap(){
        Map<String, MapDefine> rtnData=new HashMap();
        for(String key:fieldMappings.keySet()){
            MapDefine mapDefine=fieldMappings.get(key);
            if("报表列名".equalsIgnoreCase(mapDefine.getMapType())){
                rtnData.put(mapDefine.getVal(), mapDefine);
            }
        }
        return rtnData;
    }
    
    /**
     * A mapping whose mapType was never set has a null mapType, which does not match and does not
     * throw, because equalsIgnoreCase is called on the argument.
     */
    private Map<String, MapDefine> filterByMapType(String mapType){
        Map<String, MapDefine> rtnData=new HashMap();
        for(String key:fieldMappings.keySet()){
            MapDefine mapDefine=fieldMappings.get(key);
            if(mapType.equalsIgnoreCase(mapDefine.getMapType())){
                rtnData.put(key, mapDefine);
            }
        }
        return rtnData;
    }
    
    /**
     * Every setter except setGetValPolicy trims its argument, so passing null to any of them
     * throws NullPointerException.
     */
    public static class MapDefine implements Serializable{
        private static final long serialVersionUID = 1L;
        private String val;
        private String valType;
        private String mapType;
        private String field;
        private String usage;
        private String getValPolicy;

        public String getVal() {
            return val;
        }

        public void setVal(String val) {
            this.val = val.trim();
        }

        /**
         * Trims again on read, and throws NullPointerException if valType was never set.
         */
        public String getValType() {
            return valType.trim();
        }

        public void setValType(String valType) {
            this.valType = valType.trim();
        }

        public String getMapType() {
            return mapType;
        }

        public void setMapType(String mapType) {
            this.mapType = mapType.trim();
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field.trim();
        }

        public String getUsage() {
            return usage;
        }

        public void setUsage(String usage) {
            this.usage = usage.trim();
        }
        public String getGetValPolicy() {
            return getValPolicy;
        }
        public void setGetValPolicy(String getValPolicy) {
            this.getValPolicy = getValPolicy;
        }
        /**
         * Both checks are substring tests, so a usage containing both "数据" and "条件" counts as data
         * and as a condition at once.
         */
        public boolean isUseAsData(){
            return usage.indexOf("数据")>=0;
        }
        public boolean isUseAsQuery(){
            return usage.indexOf("条件")>=0;
        }
        /**
         * Only a valType of "number", in any case, is parsed through NumberUtil.parseBigDecimal;
         * any other type, including null, returns the string unchanged.
         */
        public Object parseValue(String value){
            if("number".equalsIgnoreCase(valType)){
                return NumberUtil.parseBigDecimal(value);
            }else{
                return value;
            }
        }
    }
    
}
