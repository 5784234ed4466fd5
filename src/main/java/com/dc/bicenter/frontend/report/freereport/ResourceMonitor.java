/*
 * Runs forever, once a second, the download resource cleanup and then the cache recyclers for keys
 * r, d and h.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;

// 周期性处理系统资源
public class ResourceMonitor implements Runnable {

	@Override
	public void run() {
		LoggerAgent.info(ResourceMonitor.class, "ResourceMonitor has started!");

		while(true) {
			try {
				DownloadManager.recycleResources();

			} catch(Exception ex) {
				LoggerAgent.error(ResourceMonitor.class, "Error Occured in download ResourceRecycler!", ex);
			}
			// Kept in its own try, so a failure in the download cleanup does not skip the cache
			// recyclers.
			try  {
				ReportCacheRecyclerFactory.getReportCacheRecycler("r").doRecycle();
				ReportCacheRecyclerFactory.getReportCacheRecycler("d").doRecycle();
				ReportCacheRecyclerFactory.getReportCacheRecycler("h").doRecycle();

			} catch(Throwable ex) {
				LoggerAgent.error(ResourceMonitor.class, "Error Occured in ResourceRecycler!", ex);
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt is only logged, and the loop keeps running.
				LoggerAgent.error(ResourceMonitor.class, e.getMessage(), e);
			}
		}
	}

	public static void main(String[] args) {
		ResourceMonitor mon = new ResourceMonitor();
		mon.run();
	}
}
