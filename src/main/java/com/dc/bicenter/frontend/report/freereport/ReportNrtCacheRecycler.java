/*
 * Frees space in the non-realtime report cache under one unit directory, such as "d" or "h". The
 * cache hierarchy is built on the first run, and it and lastBuildTime are kept between runs. Each
 * run hands paths to ResourceManager.putGarbag in three steps. First come folders empty for over
 * 60 seconds, then xml and log files that are past their cache time and not in use. Last, while
 * the estimated size is above 80% of maxAllowDiskSpace, files from the folders of getSortedReports
 * go in list order.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * 周期性任务：删除时间（>定义的最大缓存时间）的资源。
 * 
 * 该特性依赖于ResourceManager,ResourceMonitor...
 */
public class ReportNrtCacheRecycler extends ReportCacheRecycler {
	
	public ReportNrtCacheRecycler(String unit) {
		//按天或某天的第几个小时的目录进行回收；
		cachePath = cacheRootPath + "/" + unit;
		// Repeats until no "//" is left, because one replaceAll pass turns "///" into "//". For
		// example "cache//d" becomes "cache/d".
		while (cachePath.indexOf("//") >= 0){
			cachePath = cachePath.replaceAll("//", "/");
		}
		
		//对应天、小时的目录
		if ("d".equalsIgnoreCase(unit)){
			super.exeRecycleInterval = 1000L;
			// 24 * 60 * 60 = 86400 seconds; other units keep whatever interval and cache time the
			// superclass set.
			super.defaultCacheTime = 24L * 60 * 60;//天
		}
		else if ("h".equalsIgnoreCase(unit)){
			super.exeRecycleInterval = 1000L;
			super.defaultCacheTime = 1L * 60 * 60;//小时
		}
	}
	

	/**
	 * 回收步骤：
	 * 1、删除超过60秒仍为空的目录；
	 * 2、删除超过缓存时间且未在使用中的XML、日志文件；
	 * 3、缓存大小超过允许空间的80%时，按时间先后回收，直至低于70%。
	 */
	@Override
	public void doRecycle() {
		try{
			if (!allowToRecycle()){
				return;
			}
			
			Date now = new Date();
			// The hierarchy is built only on the first run; later runs reuse it until the rebuild
			// check below.
			if (cache == null){
				cache = FileCacheHierarchy.build(cachePath);
				lastBuildTime = now;
			}
			
			//step 1:删除目录。
			long totalCacheSize = cache.getEstimateSize();
			long releasedSize = 0;
			int releasedCount = 0;
			boolean allCachesNotTimeout = true;
			
			HashSet<File> affectedPaths = new HashSet<File>();
			LinkedList<TimestampedValue<File>> removeSet = new LinkedList<TimestampedValue<File>>();
			for (TimestampedValue<File> f : cache.getEmptyFolders()){
				// Only folders whose recorded time is more than 60 seconds old are re-checked on
				// disk.
				if (f.getPassedSeconds(now) > 60){//超过60秒，确认为空目录
					File dir = f.getValue(); 
					String[] fs = dir.list();
					if (dir == null || !dir.exists() || fs != null && dir.list().length > 0){//目录被修改过，不是空了
						// Entries whose folder is gone or now has contents are dropped after the
						// loop, so the set being iterated is not changed.
						removeSet.add(f);
						continue;
					}
					
					ResourceManager.getInstance().putGarbag(dir.getPath());
					
					affectedPaths.add(dir.getParentFile());
				}
			}
			//删除已变化的缓存项
			for (TimestampedValue<File> f : removeSet){
				cache.getEmptyFolders().remove(f);
			}
			for (File f : affectedPaths){
				// Parents are queued as new empty-folder candidates only when their path is longer
				// than the root's, so the root level itself is never added. Their lastModified
				// time becomes the timestamp.
				if (f.getPath().length() > cache.getRoot().dir.getPath().length()){//在二级目录以下： 再二级目录不能删除
					//重新加入
					TimestampedValue<File> tf = new TimestampedValue<File>();
					tf.setValue(f);
					tf.setTime(new Date(f.lastModified()));
					
					cache.getEmptyFolders().add(tf);
				}
			}
			
			//step 2:删除超时文件（含单个报表XML文件、日志等文件）
			for (TimestampedValue<FileCacheHierarchy.FolderNode> c : cache.getSortedReports()){
				File dir = c.getValue().dir;
				Long duranceCache = ReportTemplatesManager.getCacheDuranceByCachePath(dir.getPath());
				if (duranceCache == null){
					duranceCache = defaultCacheTime;//超过多长时间，就将其删除
				}
				
				// Clears the flag when any report folder is younger than defaultCacheTime,
				// whatever its own cache time is.
				if (defaultCacheTime > c.getPassedSeconds(now)){
					allCachesNotTimeout = false;//至少文件夹要够默认缓存时间。
				}
				
				//未超过缓存时间，停止检查
				if (duranceCache > c.getPassedSeconds(now)){
					// Ends the whole scan at the first folder still within its cache time, so no
					// folder after it is checked.
					break;
				}
				
				FileInfo fi = FileInfo.getFileInfo(dir);
				if (fi == null){//节点不存在
					continue;
				}
				for (File f : fi.getFiles()){//文件
					String name = f.getName();
					if (!name.endsWith(".xml") && !name.endsWith(".log")){
						continue;
					}
					// Age in whole seconds; a file modified 90,500 ms ago gives 90.
					long secondsTime = (now.getTime() - f.lastModified()) / 1000;
					
					if (duranceCache > secondsTime){
						continue;
					}
					if (!isInuse(f)){
						ResourceManager.getInstance().putGarbag(f.getPath());
						releasedSize += f.length();
						releasedCount ++;
						LoggerAgent.debug(ResourceMonitor.class, String.format("put File:(%d > %d) +++ %s", secondsTime, duranceCache, f.getPath()));
					}
				}
			}
			
			
			// Estimated remaining size, used in step 3 unless a rebuild replaces it.
			long availableSize = totalCacheSize - releasedSize;
			try{
				long availableSpace = this.getDiskFreeSpace() - cache.getFreeSpace();
				//无超时或空间差值达到上限，且距上次查询超过1分钟时，重新查询所有缓存报表
				if ((allCachesNotTimeout || availableSpace >= this.maxAllowDiskSpace)
						&& lastBuildTime != null && TimeUtil.intervalSecs(now, lastBuildTime) > 60){
					cache = FileCacheHierarchy.build(cachePath);
					
					availableSize = cache.getEstimateSize();
					lastBuildTime = now;
				}
			}
			catch(Throwable t){}
			
			//step 3:删除正在过期的文件
			if (availableSize > this.maxAllowDiskSpace * 0.8){//当空间超过80%，就把最早的空间10%清出来
				for (TimestampedValue<FileCacheHierarchy.FolderNode> c : cache.getSortedReports()){
					File dir = c.getValue().dir;
					
					FileInfo fi = FileInfo.getFileInfo(dir);
					if (fi == null){//节点不存在
						continue;
					}
					for (File f : fi.getFiles()){//文件
						if (isInuse(f)){
							// Stops the current folder at its first file in use, then goes on to
							// the size check and the next folder.
							break;
						}
						
						long size = f.length();
						ResourceManager.getInstance().putGarbag(f.getPath());
						availableSize -= size;
					}
					// The threshold is checked only after each whole folder, so one folder can
					// take the size well below 70%.
					if (availableSize < this.maxAllowDiskSpace * 0.7){
						break;
					}
				}
				
			}
		}
		catch(Throwable t){
			LoggerAgent.error(ReportNrtCacheRecycler.class, "Error Occured in ReportNrtCacheRecycler!", t);
		}
	}
	
	
}
