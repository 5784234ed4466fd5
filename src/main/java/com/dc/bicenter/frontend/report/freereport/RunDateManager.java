/*
 * Resolves a per-package run date by running a configured query and caching the result with the
 * time it was fetched. getDate checks the value cache, gets the query definition through
 * getDefine, and calls queryDate, which writes into the shared cache. A cached value is queried
 * again once it is older than about sixty seconds.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.frontend.report.QueryTemplate;
import com.dc.bicenter.util.DateUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

public class RunDateManager {

	/**
	 * Maps a normalized package key to the last run date and when it was stored; that timestamp
	 * drives the refresh check in getDate.
	 */
	private static ConcurrentHashMap<String, TimestampedValue<Date>> valueCache = new ConcurrentHashMap<String, TimestampedValue<Date>>(); 
	private static ConcurrentHashMap<String, DateDefine> defineCache = new ConcurrentHashMap<String, DateDefine>(); 
	
	private static class DateDefine{
		String dataSource;
		String sql;
		String defaultValue; 
		String format;
	}
	
	public static DateDefine getDefine(String packageName) {
		String key = toCacheKey(packageName);
		if (!defineCache.containsKey(key)){
			String source = DomainSettingManager.getSetting(key, "rundate.datasource"); 
			// Without a datasource setting nothing is cached, so the settings are read again on
			// every call.
			if (StringUtil.isNullOrBlank(source)) return null; 
			
			DateDefine def= new DateDefine(); 
			def.dataSource = source; 
			def.sql = DomainSettingManager.getSetting(key,"rundate.sql"); 
			def.defaultValue =null; 
			def.format =DomainSettingManager.getSetting(key,"rundate.format"); 
			defineCache.put(key, def) ; 
		} 
		return defineCache.get(key); 
	}

	public static Date getDate(String packName) {
		String packagekey = toCacheKey(packName);
		TimestampedValue<Date> date = valueCache.get(packagekey);
		
		//如果之前没有设置，查询运行日期
		if (date == null ){  
			DateDefine def = getDefine(packagekey);
			if ( def == null ){
				//使用默认设置
				if ( StringUtil.isNullOrBlank(packagekey)){
					return new Date(); 
				} else {
					// When this package has no definition, fall back to the one for a null package
					// name.
					return getDate(null ); 
				}
			}
			
			try {
				return queryDate(packagekey, def); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed first query returns the current time and caches nothing, so the next call
			// queries again.
			return  new Date(); 
			
		} else {
			DateDefine def = getDefine(packagekey);
			try {
				//默认每隔1分钟，查询一次
				if (TimeUtil.intervalSecs(new Date(), date.getTime())>60 ){
					Date dt =queryDate(packagekey, def);
					// queryDate replaces the entry only for a Date or String result. If the entry
					// is still the same object, the query gave nothing usable, so the old value is
					// kept with a fresh timestamp, which postpones the next query by a minute.
					if (valueCache.get(packagekey) == date) {
						valueCache.put(packagekey, new TimestampedValue<Date>(date.getValue(), new Date()));
						return date.getValue();
					}
					return dt; 
				}
			} catch (Exception e) {
				LoggerAgent.error(RunDateManager.class, "取数据更新时间出错！", e);
			}
		}
		return date.getValue(); 
	} 

	private static String toCacheKey(String packName) {
		return CacheKey.normalizePackName(packName);
	}

	@SuppressWarnings("unchecked")
	private static Date queryDate(String packName, DateDefine def) throws Exception {
		
		String packagekey = toCacheKey(packName);
		QueryTemplate<Object[]> sql = new QueryTemplate<Object[]>(); 
		List<Object[]> rows = sql.doQuery(packagekey, def.dataSource, def.sql, new ArrayListHandler() );
		Date dt = new Date();
		//只取第一行
		Iterator<Object[]> it = rows.iterator();
		// Only the first column of the first row is read; any other type leaves dt as the current
		// time.
		if (it.hasNext()) {
			Object val = it.next()[0];
			if ( val instanceof Date ){
				dt =( Date)val; 
				valueCache.put( packagekey, new TimestampedValue<Date>(dt, new Date()));
			} else if ( val instanceof String ){
				dt = DateUtil.convertDate((String)val,def.format); 
				valueCache.put( packagekey, new TimestampedValue<Date>(dt, new Date()));
			}
		}
		//首次查询无结果时，以当前日期作为运行日期缓存
		valueCache.putIfAbsent(packagekey, new TimestampedValue<Date>(dt, new Date()));
		return dt; 
	}
}
