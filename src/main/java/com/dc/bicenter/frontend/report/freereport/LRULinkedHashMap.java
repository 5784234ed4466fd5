/*
 * Size-bounded map that orders its entries by access and evicts the least recently used one when a
 * put pushes the size past maxEntries; get, put, containsKey and remove each hold a single shared
 * lock.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LRULinkedHashMap<K,V> extends LinkedHashMap<K, V>{

	private static final long serialVersionUID = 1L;
	private final int maxEntries;
	private final static float DEFAULT_LOAD_FACTOR = 0.75f;
	private final Lock lock = new ReentrantLock();
	
	
	public LRULinkedHashMap(int maxEntries){
		// The true flag selects access order, so get moves an entry to the tail and the head is
		// the least recently used entry.
		super(maxEntries,DEFAULT_LOAD_FACTOR,true);
		this.maxEntries = maxEntries;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// With maxEntries 2, putting a third distinct key makes the size 3 and evicts the head.
		return size() > maxEntries;
	}

	@Override
	public V get(Object key) {
		try {
			lock.lock();
			if (!super.containsKey(key)) {
				return null;
			}
			return super.get(key);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public V put(K key, V value) {
		try {
			lock.lock();
			return super.put(key, value);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		try {
			lock.lock();
			return super.containsKey(key);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public V remove(Object key) {
		try {
			lock.lock();
			return super.remove(key);
		} finally {
			lock.unlock();
		}
	}

}
