/*
 * Runs report exports in a fixed-size thread pool, writes each result to a file, and answers
 * status queries about those exports. Each export is keyed by a task id built from the export
 * format and the report's parameters. exec builds the id and optionally deletes the old file. It
 * then asks queryStatus, and submits an ExportPdfTask or ExportXlsTask only when neither a file
 * nor a tracked future exists. The shared taskFutures map links exec, queryStatus, deleteTaskFile
 * and recycleResources. The finished file lives at cacheRoot/taskId/t.suffix and is read back
 * through getExportFileStream.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class DownloadManager {

	public enum Status {notExist, running, error, done};	
	
	/**
	 * Each row holds the format name, the cache subfolder that starts the task id, and the file
	 * suffix. xls, xlsg and xlsx all map to ".x", so for the same report data they share one task
	 * id and one taskFutures entry, and differ only in file name (t.x, t.g, t.xx).
	 */
	final static String[][] exportFormats = new String[][] {
				{"pdf", ".p", "p"}
				,{"xls", ".x", "x"}
				,{"xlsg", ".x", "g"} //gzip压缩
				,{"xlsx", ".x","xx"}
	};	
	
	/**
	 * Read only when init runs, so setPoolsize has no effect once the executor exists.
	 */
	static int poolSize=10;
	
	static ExecutorService executor;

	public static void setPoolsize(int poolsize){
		poolSize = poolsize;
	}
	
	public static void init(){
		// Core and maximum size are both poolSize and the queue holds one task. With every thread
		// busy and one task waiting, the next submit throws RejectedExecutionException, which exec
		// turns into the busy error.
		executor = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1));
	}
	
	/**
	 * Concurrent map because cancelTask and recycleResources are not synchronized and can touch it
	 * alongside exec.
	 */
	static final Map<String, Future<AsyncResult<String>>> taskFutures = new ConcurrentHashMap<String, Future<AsyncResult<String>>>();

	/**
	 * Synchronized so two requests for the same id cannot both see notExist and submit twice.
	 * After a successful submission the returned status is still the notExist from queryStatus, so
	 * callers learn of progress by calling again.
	 */
	public static synchronized StatusInfo exec(IContext ctx, String targetFmt, boolean overwrite) {
		if(executor==null)
			init();
		
		String taskId = DownloadManager.getTaskId(ctx, targetFmt);
		
		// Removing the file and the future makes queryStatus report notExist, so a fresh task
		// starts.
		if(overwrite) {
			deleteTaskFile(taskId, targetFmt);
		}
		
		StatusInfo statusInfo = queryStatus(taskId, targetFmt);
		switch(statusInfo.status) {
			case notExist:
				try {
					ExportTask exportTask = createExportTask(ctx, taskId, targetFmt);
		
					Future<AsyncResult<String>> task = executor.submit(exportTask);		
					taskFutures.put(taskId, task);
				} catch (RejectedExecutionException rae) {
					statusInfo = new StatusInfo(Status.error, "下载忙，请稍后再试！");
				} catch (Exception e) {
					statusInfo = new StatusInfo(Status.error, e.getMessage());
				}
				break;
				
				
			// The error persists until cancelTask or an overwrite clears the future.
			case error:
				// 出错的导出任务不自动重新启动
				break;
				
			case done:
				break;
				
			case running:
				// 正在生成...
				break;
				
			default:
				break;
		}
			
		return statusInfo;
	}

	/**
	 * 删除任务文件并移除任务状态
	 * @param ctx
	 * @param targetFmt
	 * @return
	 */
	public static StatusInfo cancelTask(IContext ctx, String targetFmt) {
		// Removes the file and the future entry even while a task runs; the running task itself is
		// not stopped here.
		String taskId = DownloadManager.getTaskId(ctx, targetFmt);
		deleteTaskFile(taskId, targetFmt);
		return new StatusInfo(Status.notExist, "下载任务被取消");
	}

	/**
	 * Time of the last completed sweep, read by shouldRecycle.
	 */
	private static Date lastRecycleTime = null;
	public static void recycleResources() {
		if(!shouldRecycle()) {
			return;
		}
		
		// 清空任务状态列表
		if(taskFutures.size() > 0) {
			// Also drops futures of tasks still running, so their status afterwards comes only
			// from the file.
			taskFutures.clear();
		}
		
		// 回收未被清理的下载文件
		for(String tmpFmt : new String[]{"pdf", "xls", "xlsx"}) {
			// The scanned root is cacheRoot/extension, the same prefix getExportPath puts before
			// the data id.
			FileCacheHierarchy.CacheContents contents = FileCacheHierarchy.build(String.format("%s/%s", getCacheRoot(tmpFmt), getExtension(tmpFmt)));
			
			TreeSet<TimestampedValue<FileCacheHierarchy.FolderNode>> files = contents.getSortedReports();
			for (TimestampedValue<FileCacheHierarchy.FolderNode> tv : files) {
				FileInfo tmpFi = FileInfo.getFileInfo((tv.getValue()).dir);
				if(tmpFi != null) {
					for(File f : tmpFi.getFiles()) {
						// Files are handed to ResourceManager rather than deleted here.
						ResourceManager.getInstance().putGarbag(f.getPath());
					}
				}
			}
			
			//回收空目录
			for(TimestampedValue<File> tv : contents.getEmptyFolders()) {
				File ff = tv.getValue();
				ResourceManager.getInstance().putGarbag(ff.getPath());
			}
		}
		lastRecycleTime = new Date();
	}
	
	/**
	 * 是否需要浏览磁盘目录清理下载文件
	 * @return
	 */
	private static boolean shouldRecycle() {
		// Sweeps only during hour 4 of the local day, and only when TimeUtil.intervalSecs reports
		// more than 5 since the last sweep.
		if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 4) {
			if(lastRecycleTime == null 
					|| TimeUtil.intervalSecs(new Date(), lastRecycleTime) > 5) {
				return true;
			}
		}
		
		return false;
	}
	
	private static ExportTask createExportTask(IContext ctx, String taskId, String targetFmt) {
		// Any format starting with "xls" (xls, xlsg, xlsx) goes to ExportXlsTask. Other formats
		// throw, which exec reports as an error status.
		if("pdf".equalsIgnoreCase(targetFmt)) {
			return new ExportPdfTask(ctx, getExportPath(taskId, targetFmt));	
		} else if (targetFmt.toLowerCase().startsWith("xls")) {
			return new ExportXlsTask(ctx, getExportPath(taskId, targetFmt));
		} else {
			throw new BicenterException(String.format("不支持导出类型:%s", targetFmt));
		}
	}

	private static String getCacheRoot(String targetFmt) {
		return String.format("%s", DomainSettingManager.getSetting(null, "cache.report.path"), getExtension(targetFmt));
	}
	
	/**
	 * Throws for an unknown format, so getTaskId fails before any file work.
	 */
	private static String getExtension(String targetFmt){
		for( String[] tmpItems : exportFormats) {
			if(tmpItems[0].equalsIgnoreCase(targetFmt)) {
				return tmpItems[1];
			}
		}
		
		throw new BicenterException(String.format("不支持的导出格式：%s !", targetFmt));
	}
	
	private static String getFileSuffix(String targetFmt){
		for( String[] tmpItems : exportFormats) {
			if(tmpItems[0].equalsIgnoreCase(targetFmt)) {
				return tmpItems[2];
			}
		}
		
		throw new BicenterException(String.format("不支持的导出格式：%s !", targetFmt));
	}
		
	/**
	 * Example: xlsx with data id "sales/north" gives ".x/sales/north".
	 */
	public static String getTaskId(IContext ctx, String targetFmt) {
		String ext = getExtension(targetFmt);

		String dataId = getDataId(ctx);
		return String.format("%s/%s", ext, dataId);
	}
	
	public static String getDataId(IContext ctx) {
		
		Map locatorParams = (Map)ctx.getAttribute("locatorParams");
		
		@SuppressWarnings("unchecked")
		String tmpleFileName = (String)ctx.getAttribute("tmpleFileName", IContext.ContextScope.local);

		StringBuilder tmpIdBuilder = new StringBuilder();
		tmpIdBuilder.append(tmpleFileName);
		// Only parameters kept by filterVersionInfoLocatorParams go into the id, one path segment
		// each, in that map's key order.
		for(String name : FreeReportMdxResultSetFileLocator.filterVersionInfoLocatorParams(locatorParams).keySet()) {
			tmpIdBuilder.append("/");
			
			String val=(String) locatorParams.get(name);
			
			// A blank value is replaced by the parameter name, so no segment is empty.
			if (StringUtil.isNullOrBlank(val)) {
				tmpIdBuilder.append(name);
			} else {
				// 参数值过长或含有文件名非法字符时，用哈希值代替
				val=(String) locatorParams.get(name);
				// Example: "north" stays as is, while "a/b" (contains a slash) or "ABCDEFGHIJK"
				// (11 characters) becomes its hashCode as eight upper-case hex digits. Values with
				// equal hash codes share a file.
				if (val.length()>10||val.matches(".*[)(\\]\\[}{\"|:/?><*\\\\].*")) {
					val=String.format("%08X", val.hashCode());
				}
				
				tmpIdBuilder.append(val);
			}
		}
		// 含访问控制单元格的报表，导出文件按用户区分
		ReportDefine define = (ReportDefine)ctx.getAttribute("tmpleFile", IContext.ContextScope.local);
		if (define != null && define.hasSensitiveData()) {
			String uid = (String)ctx.getAttribute("uid", IContext.ContextScope.local);
			// String.valueOf turns a null uid into "null", so a hash is always appended.
			tmpIdBuilder.append("/").append(String.format("%08X", String.valueOf(uid).hashCode()));
		}
		return tmpIdBuilder.toString();
	}
	
	private static String getExportPath(String taskId, String targetFmt) {
		String cacheRoot = getCacheRoot(targetFmt);
		
		// Example: with cache root R and task id ".x/sales/north", xlsx gives
		// R/.x/sales/north/t.xx.
		return String.format("%s/%s/t.%s", cacheRoot, taskId, getFileSuffix(targetFmt));
	}
	
	private static String getTaskFilePath(IContext ctx, String targetFmt) {
		return getExportPath(getTaskId(ctx, targetFmt), targetFmt);
	}
	
	public static InputStream getExportFileStream(IContext ctx, String targetFmt) throws IOException {
		String path = getTaskFilePath(ctx, targetFmt);
		
		if("xlsx".equalsIgnoreCase(targetFmt)) {
			return new FileInputStream(path);
		} else if("xlsg".equalsIgnoreCase(targetFmt)) {
			try {
				// GZIPInputStream reads the header when constructed, so a non-gzip file throws
				// here and is reopened as a plain stream.
				return new GZIPInputStream(new FileInputStream(path));
			}catch(Exception e) {// 非gzip格式的文件按普通文件读取
				return new FileInputStream(path);
			}
		} else {
			return new FileInputStream(path);
		}
	}
	
	private static boolean deleteTaskFile(String taskId, String targetFmt) {
		boolean ret = true;
		String path = getExportPath(taskId, targetFmt);
		// 删除可能失败，这里多尝试几次
		File taskFile = new File(path);
		int deleteCount = 0;
		// Retries while the file exists and gives up with false after the 11th attempt. The future
		// is removed whether or not deletion succeeded.
		while (taskFile.exists()) {
			try {
				taskFile.delete();
			} catch (Exception e) {
				ret = false;
			}
			
			if (++deleteCount > 10) {
				ret = false;
				break;
			}
		}
		
		
		try {
			taskFutures.remove(taskId);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	private static StatusInfo queryStatus(String taskId, String targetFmt) {
		String taskFilePath;
		try {
			// 任务仍在写文件时文件已存在，不能当作已完成；出错的任务也可能留下写了一半的文件
			Future<AsyncResult<String>> runningTask = taskFutures.get(taskId);
			// The future is checked before the file because a running or failed task may already
			// have left a partial file at the path.
			if(runningTask != null && !runningTask.isDone()) {
				return new StatusInfo(Status.running, "正在生成...");
			}
			if(runningTask != null && runningTask.get().isErrorOccured()) {
				runningTask.get().getErr().printStackTrace();
				return new StatusInfo(Status.error, runningTask.get().getErr().getMessage());
			}
			taskFilePath = getExportPath(taskId, targetFmt);
			File taskFile = new File(taskFilePath);
			// A file with no running or failed future counts as done. The future is dropped so
			// later queries rely on the file alone.
			if(taskFile.exists()) {
				// 文件存在，说明任务结束
				taskFutures.remove(taskId);
				
				long lm = taskFile.lastModified();
				Date ldt = new Date(lm);

				String dtStr = "";
				try {
					// If formatting fails, the message keeps an empty time.
					dtStr = DateUtil.convertDate(ldt, "M月d日 HH:mm");
				}catch(Exception e) {}
				
				return new StatusInfo(Status.done, String.format("初次生成时间：%s", dtStr));
			} else {
				// 文件不存在，任务可能正在运行，可能没有找到
				StatusInfo returned = doneStatusIfExists(taskId, taskFilePath);
				if(returned != null) {
					return returned;
				}
				
				if(taskFutures.containsKey(taskId)) {
					Future<AsyncResult<String>> task = taskFutures.get(taskId);
					if(task.isDone()) {
						AsyncResult<String> asr = null;
						try {
							asr = task.get();
							if(!asr.isErrorOccured()) {
								
								// A task that succeeded but left no file yields the
								// abnormal-status error.
								returned = doneStatusIfExists(taskId, taskFilePath);
								if(returned != null) {
									return returned;
								}
								
								return new StatusInfo(Status.error, "导出状态异常！");
							} else {
								asr.getErr().printStackTrace();
								return new StatusInfo(Status.error, asr.getErr().getMessage());
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							return new StatusInfo(Status.error, String.format("出错：%s", e.getMessage()));
						} catch (ExecutionException e) {
							e.printStackTrace();
							return new StatusInfo(Status.error, String.format("出错：%s", e.getMessage()));
						}
					} else {
						return new StatusInfo(Status.running, "正在生成...");
					}
				} else {
					// 没有任务记录，可以重新开始任务
					return new StatusInfo(Status.notExist, "");
				}
			}
		} catch (Exception e) {
			// Any exception, including an ExecutionException from get() above, becomes an error
			// status.
			return new StatusInfo(Status.error, String.format("出错：%s", e.getMessage()));
		}
	}

	/**
	 * Returns null when no file exists; otherwise marks the task done and forgets its future.
	 */
	private static StatusInfo doneStatusIfExists(String taskId, String taskFilePath) {
		
		File taskFile = new File(taskFilePath);
		if(taskFile.exists()) {
			// 文件存在，说明任务结束
			taskFutures.remove(taskId);
			
			long lm = taskFile.lastModified();
			Date ldt = new Date(lm);

			String dtStr = "";
			try {
				dtStr = DateUtil.convertDate(ldt, "M月d日 HH:mm");
			}catch(Exception e) {}
			
			return new StatusInfo(Status.done, String.format("初次生成时间：%s", dtStr));
		}
		
		return null;
	}
			
	/**
	 * Returns null for an id with no tracked future; ids come from getTaskId.
	 */
	public static Future<AsyncResult<String>> getResult(String taskId) {
		if(taskFutures.containsKey(taskId)) {
			return taskFutures.get(taskId);
		}
		
		return null;
	}
	
	/**
	 * Pairs a status with the message shown to the user.
	 */
	public static class StatusInfo {
		public Status status;
		public String info;
		
		public StatusInfo(Status status, String info) {
			this.status = status;
			this.info = info;
		}
		
	}


}
