/*
 * Deletes expired files under the realtime cache directory "r". It runs at most hourly and only
 * when allowToRecycle allows it and the CPU is free.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;

import java.io.File;
import java.util.Date;

/**
 * 周期性任务：删除时间（>定义的最大缓存时间）的资源。
 * 
 * 该特性依赖于ResourceManager,ResourceMonitor...
 */
public class ReportRtCacheRecycler extends ReportCacheRecycler {
	
	public ReportRtCacheRecycler() {
		cachePath = cacheRootPath + "/" + "r";//realtime缓存目录
		while (cachePath.indexOf("//") >= 0){
			cachePath = cachePath.replaceAll("//", "/");
		}
		
		//实时缓存每1个小时回收一次
		super.exeRecycleInterval = 60L * 60 * 1000;
	}

	/**
	 * CPU空闲时删除缓存目录下过期的文件。
	 */
	@Override
	public void doRecycle() {
		try{
			if (!allowToRecycle()){
				return;
			}

			//检查当前系统资源
			if (!CpuMonitor.cpuIsFree())//CPU不空闲
				return;
			
			// The current time in milliseconds is the reference deleteCacheDir is given for
			// judging file age.
			long start = (new Date()).getTime();//毫秒
			
			//删除过期的文件
			ResourceManager.deleteCacheDir(new File(cachePath), start);
			
		}
		catch(Throwable t){
			LoggerAgent.error(ReportRtCacheRecycler.class, "Error Occured in ReportRtCacheRecycler!", t);
		}
	}
	
	
}
