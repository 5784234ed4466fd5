/*
 * Static in-memory cache of report objects kept in a capacity-bounded LRU map. A side index lists
 * the keys of each group, so a whole group can be discarded at once.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.HashMap;
import java.util.HashSet;

public class ReportCache {

	private static final int cacheCapacity = 100;
	
	private static final LRULinkedHashMap<String, Object> cache = new LRULinkedHashMap<String, Object>(cacheCapacity);
	
	private static final HashMap<String, HashSet<String>> cacheKeysByGroup = new HashMap<String, HashSet<String>>();
	
	public static Object getFromCache(String groupName, String cacheName) {
		// The group is ignored on lookup. Keys are global, so the same cacheName used in two
		// groups shares one entry.
		return cache.get(cacheName);
	}
	
	public static void putToCache(String groupName, String cacheName, Object data) {
		cache.put(cacheName, data);
		
		if(!cacheKeysByGroup.containsKey(groupName))
			cacheKeysByGroup.put(groupName, new HashSet<String>());
		cacheKeysByGroup.get(groupName).add(cacheName);
	}
	

	public static void discardCache(String groupName) {
		if(cacheKeysByGroup.containsKey(groupName)) {
			HashSet<String> cacheKeys = cacheKeysByGroup.get(groupName);
			for(String key: cacheKeys) {
				cache.remove(key);
			}
		}
	}
 
}
