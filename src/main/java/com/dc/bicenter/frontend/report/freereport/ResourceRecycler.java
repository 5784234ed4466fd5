/*
 * Deletes paths handed in through putRecycle on a worker thread: callers queue a path without
 * blocking, and run takes the paths one at a time and removes them.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ResourceRecycler implements Runnable {

	/**
	 * Static, so every instance and putRecycle share one unbounded queue.
	 */
	private static final BlockingQueue<String> queue  = new LinkedBlockingQueue<String>();

	public ResourceRecycler() {
	}

	public static void putRecycle(String path) {
		queue.add(path);
	}

	@Override
	public void run() {
		LoggerAgent.info(ResourceRecycler.class, "ResourceRecycler has started!");
		while(true) {
			try {
				String path = queue.take();

				deleleResource(path);

			} catch(Throwable ex) {
				LoggerAgent.error(getClass(), "Error Occured in ResourceRecycler!", ex);
				ex.printStackTrace();
			}
		}
	}

	private void deleleResource(String sFile) {
		File file = new File(sFile);

		if(!file.exists())
			return;

		// Handles exactly two levels below a directory: each child's entries are deleted, then the
		// child, then the directory itself; anything nested deeper stays and makes those deletes
		// fail.
		if(file.isDirectory()) {
			for(File page : file.listFiles()) {
				for(File naviPage : page.listFiles()) {
					if(!naviPage.delete()) 
						LoggerAgent.warn(ResourceRecycler.class, "删除" + naviPage.getName() + "失败！");
				}

				if(page.delete())
					LoggerAgent.debug(ResourceRecycler.class, "file:" + sFile + "has been recycled!");
				else
					LoggerAgent.warn(ResourceRecycler.class, "删除" + file.getName() + "失败！");
			}

			if(file.delete())
				LoggerAgent.debug(ResourceRecycler.class, "file:" + sFile + "has been recycled!");
			else
				LoggerAgent.warn(ResourceRecycler.class, "删除" + file.getName() + "失败！");

		} else {
			if(file.delete())
				LoggerAgent.debug(ResourceRecycler.class, "file:" + sFile + "has been recycled!");
			else
				LoggerAgent.warn(ResourceRecycler.class, "删除" + file.getName() + "失败！");
		}

	}

	public static void main(String[] args) {
		// Queues a relative path, then starts the worker to consume it.
		putRecycle("aaa");
		ResourceRecycler recycler = new ResourceRecycler();
		new Thread(recycler).start();
	}
}
