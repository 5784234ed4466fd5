/*
 * Starts the background cleanup workers once, through an eagerly built singleton, and records when
 * cache roots were last used. registerInuseFile stamps a root, and deleteCacheDir walks a tree
 * while sparing any root stamped less than 60 seconds ago.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.File;
import java.util.Date;

public class ResourceManager {

	private Thread[] threads = new Thread[5];

	private Thread monitorThread;

	private Thread cpuMonitorThread;

	private Thread trashThread;

	/**
	 * Keyed by cache root path and created with capacity 100; all the static in-use checks share
	 * it.
	 */
	private static final LRULinkedHashMap<String, Date> inuseFiles = new LRULinkedHashMap<String, Date>(100);

	private static final ResourceRecycler recycler = new ResourceRecycler();

	private static final ResourceMonitor monitor = new ResourceMonitor();

	private static final ResourceTrashRecycler trashRecycler= new ResourceTrashRecycler();

	private static CpuMonitor cpuMonitor = new CpuMonitor();

	private ResourceManager() {
		threads[0] = new Thread(recycler);
		threads[0].start();

		monitorThread = new Thread(monitor);
		monitorThread.start();
		
		trashThread = new Thread(trashRecycler);
		trashThread.start();

		if(CpuMonitor.isAllowToMonitor()) {
			cpuMonitorThread = new Thread(cpuMonitor);
			cpuMonitorThread.start();
		}
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	/**
	 * Declared after the worker fields, so those workers already exist when the constructor starts
	 * threads on them.
	 */
	private static final ResourceManager instance = new ResourceManager();

	public void putGarbag(String path) {		
		ResourceRecycler.putRecycle(path);
	}

	public static void registerInuseFile(File file) {
		inuseFiles.put(getCacheRootPath(file), new Date());
	}

	// 文件是否正在被使用
	public static boolean isInuse(File file) {
		String path = getCacheRootPath(file);
		if(inuseFiles.containsKey(path)) {
			Date lastTime = inuseFiles.get(path);
			if(lastTime == null)
				return false;

			if(TimeUtil.intervalSecs(new Date(), lastTime) < 60) 
				return true;
		}
		return false;
	}

	public static boolean isFolderInuse(File file) {
		String path = file.getPath();
		// Uses the folder's own path, so it matches only a directory that is itself a registered
		// cache root.
		if(inuseFiles.containsKey(path)) {
			Date lastTime = inuseFiles.get(path);
			if(lastTime == null)
				return false;

			if(TimeUtil.intervalSecs(new Date(), lastTime) < 60) 
				return true;
		}
		return false;
	}

	private static String getCacheRootPath(File file) {

		// Goes three levels up: a file /c/r/p/n/f.html maps to /c/r.
		return file.getParentFile().getParentFile().getParent();
	}

	public static void deleteCacheDir(File dir, long now) {
		if(dir == null)
			return;
		if(!dir.exists())
			return;

		if(dir.isDirectory()) {
			if(isFolderInuse(dir))
				return;
			
			File[] fs = dir.listFiles();
			for(File f : fs) 
				deleteCacheDir(f, now);

			// Checked after the children are handled; a directory untouched for over 60000 ms is
			// removed, which succeeds only once it is empty.
			if(now - dir.lastModified() > 60000) {
				deleteFileKeepParentTime(dir);
			}
		} else {	// 删除已过期文件		
			if(!isInuse(dir)) {
				deleteFileKeepParentTime(dir);
			}
		}
	}

	private static void deleteFileKeepParentTime(File file) {
		File parentFolder = file.getParentFile();
		long lastModified = parentFolder.lastModified();
		// Restoring the parent's time stops a child's deletion from making the parent look fresh
		// and postponing its own 60-second expiry.
		if(file.delete()) {
			parentFolder.setLastModified(lastModified);
		}
	}
}
