/*
 * Scans a cache folder tree for report folders, records each one with an estimated disk size and
 * page count, and lists folders that have no entries. A report folder has a section subfolder
 * holding a page-group folder of files. build creates one CacheContents and passes each non-hidden
 * top-level directory to buildNode. buildNode uses matches and classifyFolder to test the report
 * shape and summarize to count pages. A matching folder becomes a leaf in the shared
 * CacheContents; any other folder is recursed into, and a folder with no entries goes to the empty
 * list.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.util.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * read the folders <br>
 * build the cache list and build the cache contents, including the list order by modify time, statistics
 */
public class FileCacheHierarchy {

	/**
	 * Allowance in bytes added once to each report's estimate: size = first page length * page
	 * count + BLOCK_SIZE.
	 */
	static final int BLOCK_SIZE = 4096;

	/**
	 * Result of one scan, filled by build and buildNode. Report leaves and empty folders sit in
	 * TreeSets, so their order is whatever TimestampedValue defines, and entries that compare
	 * equal are stored once.
	 */
	public static class CacheContents {
		private FolderNode root;

		private TreeSet<TimestampedValue<FolderNode>> sortedReports = new TreeSet<>();
		private TreeSet<TimestampedValue<File>> emptyFolders = new TreeSet<>();
		/**
		 * Sum of the size of every leaf passed to addLeafFolder2List; totalFiles sums their
		 * fileCount the same way.
		 */
		private long estimateSize;
		private long totalFiles;
		/**
		 * Stays 0 when getFreeSpace throws in build.
		 */
		private long freeSpace = 0;
		private boolean dirty = false;

		public CacheContents() {

		}

		/**
		 * null when the root folder does not exist
		 */
		public FolderNode getRoot() {
			return root;
		}

		public void setRoot(FolderNode root) {
			this.root = root;
		}

		public TreeSet<TimestampedValue<FolderNode>> getSortedReports() {
			return sortedReports;
		}

		public TreeSet<TimestampedValue<File>> getEmptyFolders() {
			return emptyFolders;
		}

		public long getEstimateSize() {
			return estimateSize;
		}

		public long getTotalFiles() {
			return totalFiles;
		}

		public long getFreeSpace() {
			return freeSpace;
		}

		/**
		 * Adds a report leaf to the sorted set and adds its size and fileCount to estimateSize and
		 * totalFiles.
		 */
		public void addLeafFolder2List(TimestampedValue<FolderNode> tsFn) {
			sortedReports.add(tsFn);
			estimateSize += tsFn.getValue().size;
			totalFiles += tsFn.getValue().fileCount;
			dirty = false;
		}

		public void addEmptyFolder2List(TimestampedValue<File> tsF) {
			emptyFolders.add(tsF);
		}
	}

	/**
	 * build the folder hierarchical tree <br>
	 * and build the sorted report list for delete <br>
	 * and build the empty folder list <br>
	 * estimate the size of disk usage <br>
	 * estimate the count of files
	 */
	public static CacheContents build(String rootFolder) {
		CacheContents contents = new CacheContents();
		File root = new File(rootFolder);
		try {
			// Any failure reading free space is swallowed, leaving freeSpace at 0, so the scan
			// still runs.
			contents.freeSpace = root.getFreeSpace();
		} catch (Throwable e) {
		}
		// A missing root folder leaves getRoot() null and both lists empty.
		if (root.exists()) {
			FolderNode rootNode = new FolderNode();
			rootNode.dir = root;

			// Top-level folders are scanned only when CpuMonitor.cpuIsFree() returns true;
			// otherwise the root node has no children and both lists stay empty.
			if (CpuMonitor.cpuIsFree()) {
				for (File child : root.listFiles()) {
					// Only subdirectories whose names do not start with a dot are scanned, each
					// tested for the report shape.
					if (child.isDirectory() && !child.getName().startsWith(".")) {
						rootNode.addChild(buildNode(child, FolderKind.report, contents));
					}
				}
			}

			contents.setRoot(rootNode);
		}
		return contents;
	}

	/**
	 * folders hierarchy: <br>
	 * report: section/pagegroup/pages <br>
	 */
	enum FolderKind {
		branch, report, section, pageGroup, notFolder;
	}

	private static class ReportSummary {
		File firstFile;
		int fileCount;
	}

	/**
	 * Three-way answer from classifyFolder: UNKNOW lets a section go on to its next child, while
	 * TRUE and FALSE settle the answer.
	 */
	private static enum ScanResult {
		UNKNOW, TRUE, FALSE
	}

	/**
	 * Tests whether f has the shape of the given kind. A report needs at least one child that is a
	 * section. A section takes the verdict of its first child that is not UNKNOW as a page group.
	 * A page group is a directory whose first entry is not a directory. Example: report/S/G/a.png
	 * makes G TRUE, so S and the report are TRUE; if S's first entry is a plain file, it gives
	 * FALSE as a page group and S is FALSE at once.
	 */
	private static ScanResult classifyFolder(File f, FolderKind kind) {
		boolean isDir = f.isDirectory();

		switch (kind) {
		case report: {
			if (isDir) {
				File[] children = f.listFiles();
				if (children != null)
					for (File child : children) {
						// quit on first matched
						if (classifyFolder(child, FolderKind.section) == ScanResult.TRUE)
							return ScanResult.TRUE;
					}
			}
			break;
		}
		case section: {
			if (isDir) {
				File[] children = f.listFiles();
				if (children != null)
					for (File child : children) {
						ScanResult resultPageGroup = classifyFolder(child, FolderKind.pageGroup);
						if (resultPageGroup != ScanResult.UNKNOW) { // quit if not unknow
							return resultPageGroup;
						}
					}
			}
			break;
		}
		case pageGroup: {
			if (isDir) {
				File[] children = f.listFiles();
				// an empty folder is unknown
				if (children != null && children.length > 0) {
					// Only the first listed entry is checked; a page group whose first entry is a
					// directory falls through to FALSE.
					if (!children[0].isDirectory()) // quit on first matched
						return ScanResult.TRUE;
				} else
					return ScanResult.UNKNOW;
			}
			break;
		}
		case notFolder: {
			if (!isDir)
				return ScanResult.TRUE;
			break;
		}
		}

		// default result
		return ScanResult.FALSE;
	}

	/**
	 * is target kind
	 */
	private static boolean matches(File f, FolderKind kind) {
		if (classifyFolder(f, kind) == ScanResult.TRUE)
			return true;
		return false;
	}

	/**
	 * build the file statistics of the given folder kind<br>
	 * <i>assert the given folder kind matches the folder </i>
	 */
	private static ReportSummary summarize(File f, FolderKind kind) {
		// Counts pages below f. A page group counts all its entries and takes the first as
		// firstFile. A section or report adds up the non-null results of its children one level
		// down and takes firstFile from the first child that gives one. Returns null when f is
		// null, lists no entries or nothing below counts.
		if (f != null) {
			File[] files = f.listFiles();
			if (files != null && files.length > 0) {

				if (kind == FolderKind.pageGroup) {
					ReportSummary summary = new ReportSummary();
					summary.firstFile = files[0];
					summary.fileCount = files.length;
					return summary;
				} else if (kind == FolderKind.section) {
					ReportSummary summary = null;
					for (File report : files) {
						ReportSummary ret = summarize(report, FolderKind.pageGroup);
						if (ret != null) {
							if (summary == null) {
								summary = new ReportSummary();
								summary.firstFile = ret.firstFile;
							}
							summary.fileCount += ret.fileCount;
						}
					}
					if (summary != null)
						return summary;
				} else if (kind == FolderKind.report) {
					ReportSummary summary = null;
					for (File report : files) {
						ReportSummary ret = summarize(report, FolderKind.section);
						if (ret != null) {
							if (summary == null) {
								summary = new ReportSummary();
								summary.firstFile = ret.firstFile;
							}
							summary.fileCount += ret.fileCount;
						}
					}
					if (summary != null)
						return summary;
				}
			}
		}

		return null;
	}

	/**
	 * Tree node; leaves get an estimated size and fileCount in buildNode, other nodes keep 0.
	 */
	static class FolderNode {
		FolderKind kind = FolderKind.branch;
		File dir;
		long size = 0;
		long fileCount = 0;

		LinkedList<FolderNode> children = new LinkedList<>();
		FolderNode parent;
		FolderNode previousSibling;
		FolderNode nextSibling;

		public FolderNode() {

		}

		public String getName() {
			return dir != null ? dir.getName() : "";
		}

		void addChild(FolderNode child) {
			children.add(child);
			child.parent = this;
		}

		/**
		 * Prints the subtree, indented seven spaces per ancestor, counted by walking parent links.
		 */
		void printTree() {
			int rank = 0;
			FolderNode reverseScan = parent;
			while (reverseScan != null) {
				++rank;
				reverseScan = reverseScan.parent;
			}
			for (int index = 0; index < rank; ++index) {
				System.out.print("       ");
			}
			System.out.println(getName());
			for (FolderNode child : children)
				child.printTree();
		}
	}

	/**
	 * Builds the node for one folder. A folder with the wanted shape becomes a leaf timed by its
	 * first page's lastModified, is added to the sorted list and is not descended into. Any other
	 * folder has each subdirectory recursed with the same kind, so reports may sit at any depth
	 * below plain folders.
	 */
	private static FolderNode buildNode(File folder, FolderKind wantKind, CacheContents contents) {
		FolderNode node = new FolderNode();
		node.dir = folder;

		if (matches(folder, wantKind)) {
			// The summary can be null when the folder matched but nothing below counts; the node
			// is then returned without being listed.
			ReportSummary summary = summarize(folder, FolderKind.report);
			if (summary != null) {
				TimestampedValue<FolderNode> tsFn = new TimestampedValue<>();
				tsFn.setTime(new Date(summary.firstFile.lastModified()));
				node.fileCount = summary.fileCount;
				// file size summary
				node.size = summary.firstFile.length() * summary.fileCount + BLOCK_SIZE; // estimate the sum size by size*count+BLOCK
				tsFn.setValue(node);
				contents.addLeafFolder2List(tsFn);
			}
		} else {
			File[] children = folder.listFiles();
			// empty folder handle
			if (null != children && children.length > 0) {
				for (File child : children) {
					if (child.isDirectory()) {
						FolderNode childNode = new FolderNode();
						childNode.dir = child;
						node.addChild(buildNode(child, wantKind, contents));
					}
				}
			} else {
				TimestampedValue<File> tsF = new TimestampedValue<>();
				tsF.setTime(new Date(folder.lastModified()));
				tsF.setValue(folder);
				contents.addEmptyFolder2List(tsF);
			}
		}

		return node;
	}

	/**
	 * Scans a fixed folder and prints both lists in descending and then ascending order, once a
	 * second. build runs again only while getRoot() is null, that is while the folder is missing;
	 * otherwise the first result is printed again on each pass.
	 */
	public static void main(String[] args) {
		while (true) {
			File cachFolder = new File("D:/report4/tmp");

			CacheContents contents = null;
			FolderNode root = null;

			while (true) {
				if (root == null) {
					contents = build("I:/freeReportDir/rptdef5/tmp");
					root = contents.getRoot();
				}

				System.out.println("-------------------time desc sort------------");
				long currSize = 0;
				int currSum = 0;
				Iterator<TimestampedValue<FolderNode>> iter = contents.getSortedReports().descendingIterator();
				while (iter.hasNext()) {
					TimestampedValue<FolderNode> tsFn = iter.next();
					currSize += tsFn.getValue().size;
					try {
						System.out.println(String.format("%s -- %s",
								DateUtil.convertDate(tsFn.getTime(), "yyyyMMdd HH:mm:ss"), tsFn.getValue().dir.getPath()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				System.out.println("=============== empty folders ================");
				Iterator<TimestampedValue<File>> emptyIter = contents.getEmptyFolders().descendingIterator();
				while (emptyIter.hasNext()) {
					TimestampedValue<File> tsFn = emptyIter.next();
					try {
						System.out.println(String.format("%s -- %s",
								DateUtil.convertDate(tsFn.getTime(), "yyyyMMdd HH:mm:ss"), tsFn.getValue().getPath()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				System.out.println(
						"size:" + contents.getEstimateSize() + "  totalFiles:" + contents.getTotalFiles() + "--------------------------------------");

				iter = contents.getSortedReports().iterator();
				while (iter.hasNext()) {
					TimestampedValue<FolderNode> tsFn = iter.next();
					try {
						System.out.println(String.format("%s -- %s",
								DateUtil.convertDate(tsFn.getTime(), "yyyyMMdd HH:mm:ss"), tsFn.getValue().dir.getPath()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				System.out.println("=============== empty folders ================");
				emptyIter = contents.getEmptyFolders().iterator();
				while (emptyIter.hasNext()) {
					TimestampedValue<File> tsFn = emptyIter.next();
					try {
						System.out.println(String.format("%s -- %s",
								DateUtil.convertDate(tsFn.getTime(), "yyyyMMdd HH:mm:ss"), tsFn.getValue().getPath()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

}
