/*
 * Recursively walks a directory tree into three lists: every non-directory entry, every
 * subdirectory, and the subdirectories with no entries. getFileInfo checks that the root exists,
 * then scan builds one FileInfo per directory and merges each child's lists into its parent
 * through addAll.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileInfo {
	private List<File> files = new ArrayList<>();
	private List<File> dirs = new ArrayList<>();
	private List<File> leafDirs = new ArrayList<>();
	
	public List<File> getFiles() {
		return files;
	}
	public void setFiles(List<File> files) {
		this.files = files;
	}
	public List<File> getDirs() {
		return dirs;
	}
	public List<File> getLeafDirs() {
		return leafDirs;
	}
	public void setDirs(List<File> dirs) {
		this.dirs = dirs;
	}
	
	public void addAll(FileInfo fileInfo) {
		files.addAll(fileInfo.files);
		dirs.addAll(fileInfo.dirs);
		leafDirs.addAll(fileInfo.leafDirs);
	}
	
	public static FileInfo getFileInfo(String rootDir) {
		return getFileInfo(new File(rootDir));
	}
	
	public static FileInfo getFileInfo(File rootDir) {
		if(rootDir.exists()) {
			return scan(rootDir);
		}
		// A missing root yields null rather than empty lists.
		return null;
	}
	
	private static FileInfo scan(File dir) {
		FileInfo fileInfo = new FileInfo();
		// listFiles returns null for a non-directory or an I/O error, so such a path gives empty
		// lists.
		if(null != dir.listFiles()) {
			for(File child : dir.listFiles()) {
				if(child.isDirectory()) {
					fileInfo.dirs.add(child);
					String[] subs = child.list();
					// A null list (I/O error) also counts as a leaf.
					if(null == subs || subs.length <= 0) {
						fileInfo.leafDirs.add(child);
					}
					// The child is added before its own subtree, so a directory precedes its
					// descendants in dirs.
					fileInfo.addAll(scan(child));
				}
				else {
					fileInfo.files.add(child);
				}
			}
		}
		return fileInfo;
	}

	/**
	 * Rescans e:/ every ten seconds and prints the file count.
	 */
	public static void main(String[] args) {

		while (true) {
			FileInfo fileInfo = FileInfo.getFileInfo("e:/");
			int count = 0;
			for (File file : fileInfo.getFiles()) {
				count++;
			}
			System.out.println(count);
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
