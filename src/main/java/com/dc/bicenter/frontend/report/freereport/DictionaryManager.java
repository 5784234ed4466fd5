/*
 * Resolves dictionary definitions and member attribute values by pack, caching each definition
 * with its load time in a map keyed first by normalized pack name and then by dictionary name. A
 * lookup reads that cache first and loads under the class lock only on a miss. When a named pack
 * has no definition of its own, the lookup falls back to the default (null) pack. A second map,
 * keyed by CacheKey, holds dictionary data wrapped in two timestamps; when the inner timestamp
 * times out under the definition's cache durance, a refresh task is queued on a single-thread
 * executor.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 字典管理器
 */
public class DictionaryManager {
	
	/**
	 * A single worker thread, so queued refresh tasks run one after another and never on the
	 * caller's thread.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(1);
	
	//pack_name-dictionary_name-->dictionary setting
	private static HashMap<String, Map<String, TimestampedValue<DictionaryDefine>>> dictionaryCache = new HashMap<String, Map<String,TimestampedValue<DictionaryDefine>>>();
	
	//cache key->data
	private static HashMap<String, TimestampedValue<TimestampedValue<Map<String, Map<String, Object>>>>> dictionaryDataCache =
			new HashMap<String, TimestampedValue<TimestampedValue<Map<String,Map<String,Object>>>>>();
	
	/**
	 * Creates an empty inner map the first time a pack is seen, so callers always get a non-null
	 * map; it holds the same class lock as loadDictionaryDefine.
	 */
	private static synchronized Map<String, TimestampedValue<DictionaryDefine>> getPackDictionaries(String packName){
		packName = CacheKey.normalizePackName(packName);
		if(!dictionaryCache.containsKey(packName)){
			dictionaryCache.put(packName, new HashMap<String, TimestampedValue<DictionaryDefine>>());
		}
		return dictionaryCache.get(packName);
	}
	
	public Object getEntry(String packName,
			               String dictionaryName,
			               String memberCaption){
		return getEntry(packName, dictionaryName, memberCaption,null);
	}
	
	public static Object getEntry(String packName,
			               String dictionaryName,
			               String memberCaption,
			               String attributeColumn){
		// With no attribute column given, the column defaults to "name", or to the definition's
		// name field when that is set; for example, a name field of "label" makes the lookup read
		// the member's "label" entry.
		if(StringUtil.isNullOrBlank(attributeColumn)){
			attributeColumn = "name";
			DictionaryDefine  dictionary = DictionaryManager.getDictionaryDefine(packName, dictionaryName);
			if(!StringUtil.isNullOrBlank(dictionary.getNameField())){
				attributeColumn = dictionary.getNameField();
			}
		}
		
		Map<String, Map<String, Object>> dictionaryData = getDictionary(packName, dictionaryName);
		
		// An absent data map or an absent member yields null instead of an exception.
		if(dictionaryData == null)return null;
		if(dictionaryData.get(memberCaption) == null)return null;
		
		return dictionaryData.get(memberCaption).get(attributeColumn); 
	}
	
	public static Map<String, Map<String, Object>> getDictionary(String packName,
            String dictionaryName){
		DictionaryDefine dictionary = getDictionaryDefine(packName, dictionaryName);
		return dictionary.getDictionary();
	}
	
	/**
	 * Reads the cache without the lock and calls loadDictionaryDefine only on a miss; if that
	 * still yields null for a named pack, the lookup retries with the default pack.
	 */
	public static DictionaryDefine getDictionaryDefine(String packName, String dictionaryName){
		TimestampedValue<DictionaryDefine> dictionary = getPackDictionaries(packName).get(dictionaryName);
		
		if(dictionary == null){
			dictionary = loadDictionaryDefine(packName, dictionaryName);
			if(dictionary == null){
				return StringUtil.isNullOrBlank(packName)? null : getDictionaryDefine(null, dictionaryName);
			}
		}
		return dictionary.getValue();
	}
	
	/**
	 * Checks the cache again under the lock so that two callers missing at once read the
	 * definition only once. A named pack with no definition recurses with a null pack, while a
	 * blank pack throws BicenterException, so a dictionary found nowhere fails instead of
	 * returning null.
	 */
	private static synchronized TimestampedValue<DictionaryDefine> loadDictionaryDefine(String packName, String dictionaryName){
		TimestampedValue<DictionaryDefine> dictionary = getPackDictionaries(packName).get(dictionaryName);
		if(dictionary==null){
			DictionaryDefine tmp = DictionaryDefine.read(packName, dictionaryName);
			if(tmp == null){
				if(StringUtil.isNullOrBlank(packName)) throw new BicenterException("不存在字典：" + dictionaryName);
				return loadDictionaryDefine(null, dictionaryName);
			}
			else {
				dictionary = new TimestampedValue<DictionaryDefine>(tmp, new Date());
				getPackDictionaries(packName).put(dictionaryName, dictionary);
			}
		}
		return dictionary;
	}
	
	private static String buildCacheKey(String packName, String dictionaryName){
		return CacheKey.genCacheKey(packName,dictionaryName);
	}
	
	@SuppressWarnings("unchecked")
	private static TimestampedValue<TimestampedValue<Map<String, Map<String, Object>>>> getCachedDictionaryData(String packName, String dictionaryName){
		// The outer wrapper's time is reset on every access, the inner wrapper keeps the time the
		// data was built, and only the inner time is checked against the cache durance.
		String cacheKey = buildCacheKey(packName, dictionaryName);
		TimestampedValue<TimestampedValue<Map<String, Map<String, Object>>>> cachedValue = dictionaryDataCache.get(cacheKey);
		DictionaryDefine  dictionaryDefine = getDictionaryDefine(packName, dictionaryName);
		
		Date now = new Date();
		
		// The first access builds the entry synchronously from the definition's data.
		if(cachedValue == null){
			Map<String,Map<String,Object>> hierarchy = dictionaryDefine.getDictionary();
			TimestampedValue<Map<String, Map<String, Object>>> tmp =
					new TimestampedValue<Map<String,Map<String,Object>>>(hierarchy, now);
			cachedValue = new TimestampedValue<TimestampedValue<Map<String,Map<String,Object>>>>(tmp, now);
			dictionaryDataCache.put(cacheKey, cachedValue);
		}
		else if(TimeoutChecker.isTimedOut(dictionaryDefine.getCacheDurance(), (TimestampedValue<Map<String, Map<String, Object>>>)cachedValue.getValue(), now)){
			//timeout
			executor.execute(new DictionaryRefresher(packName, dictionaryName));
		}
		// A timed-out entry is still returned unchanged while the queued task runs.
		cachedValue.setTime(now);
		return cachedValue;
	}
	
	/**
	 * Runs on the executor thread: it resolves the definition again and, when the cached entry is
	 * absent or timed out, calls getCachedDictionaryData and logs the update.
	 */
	private static class DictionaryRefresher implements Runnable{
		private String packName;
		private String dictionaryName;
		
		public DictionaryRefresher(String packName, String dictionaryName){
			this.packName = packName;
			this.dictionaryName = dictionaryName;
		}
		
		public void run() {
			DictionaryDefine dictionaryDefine = getDictionaryDefine(this.packName, this.dictionaryName);
			String timeout = dictionaryDefine.getCacheDurance();
			DomainSettingManager.parseSecondsFromSettingVal(timeout);
			
			TimestampedValue<TimestampedValue<Map<String, Map<String, Object>>>> cachedValue = dictionaryDataCache.get(this.dictionaryName);
			
			if(cachedValue == null || TimeoutChecker.isTimedOut(dictionaryDefine.getCacheDurance(),
					cachedValue.getValue(), new Date())){
				getCachedDictionaryData(packName, dictionaryName);
				LoggerAgent.info(HierarchyManager.class, String.format("update %s hierarchies!",this.dictionaryName));
			}
		}
	}
}
