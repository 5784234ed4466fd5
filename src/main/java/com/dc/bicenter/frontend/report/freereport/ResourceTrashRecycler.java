/*
 * Runs as a background worker that takes directory paths from a static queue filled by putRecycle.
 * For each one, it deletes all but the KEEP_NUM most recently modified children through
 * ResourceManager.deleteCacheDir. run blocks on the queue forever, so it must be started on its
 * own thread.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 对队列中给定的目录，按修改时间只保留最新的 KEEP_NUM 个子项，其余的回收。
 */
public class ResourceTrashRecycler implements Runnable {
	
	/**
	 * Static, so every caller of putRecycle feeds the same queue that any running instance drains.
	 */
	private static final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

	public static final int KEEP_NUM = 5;

	public static void putRecycle(String path) {
		queue.add(path);
		System.out.println( "加入 " + path + " 成功，当前队列数：" + queue.size());
	}

	@Override
	public void run() {
		LoggerAgent.info(ResourceTrashRecycler.class, "ResourceTrashRecycler has started!");
		while(!false) {
			try {
				// take blocks until a path arrives.
				String path = queue.take();
				File parent = new File(path);
				if(parent != null && parent.exists()) {
					// get all the sub directorys
					File[] children = parent.listFiles();
					if(children.length > KEEP_NUM) {
						// The TreeMap is keyed by modification time, so iterating it goes from
						// oldest to newest. nextFreeKey moves equal timestamps up by 1 ms so that
						// no file overwrites another.
						TreeMap<Long, File> subItems = new TreeMap<Long, File>();
						for(File f : children) 
							subItems.put(nextFreeKey(subItems, f.lastModified()), f);

						int n = 0;
						Iterator<Long> itr = subItems.keySet().iterator();
						while(itr.hasNext()) {
							++n;
							// This stops after size-KEEP_NUM deletions. Example: 8 children means
							// the 3 oldest are deleted and 5 are kept.
							if(n > subItems.size() - KEEP_NUM)
								break;

							ResourceManager.deleteCacheDir(subItems.get(itr.next()), new Date().getTime());
						}
					}
				}
			} catch(Throwable ex) {
				// Throwable is caught so that one bad path does not end the worker loop.
				LoggerAgent.error(getClass(), "Error Occured in ResourceTrashRecycler!", ex);
				ex.printStackTrace();
			}
		}
	}

	private Long nextFreeKey(TreeMap<Long, File> subItems, Long key) {
		if(subItems.get(key) == null)
			return key;

		return nextFreeKey(subItems, ++key);
	}

	public static void main(String[] args) {
		putRecycle("I:\\freeReportDir\\rptdef5\\tmp\\d\\msw\\mswbefore.xls\\200601");

		ResourceTrashRecycler recycler = new ResourceTrashRecycler();
		new Thread(recycler).start();
	}
}
