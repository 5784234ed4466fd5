/*
 * Packs a directory tree into a zip archive, unpacks such an archive under a directory, and lists
 * its entry names. main picks one of the three operations from command-line arguments. pack takes
 * its file list from FileInfo and names each entry by its path relative to the root. unpack
 * rejects any entry whose resolved path leaves the target directory, and the operations share no
 * state.
 */
package com.dc.bicenter.frontend.report.freereport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ReportPackage {
	/**
	 * 压缩
	 */
	public static void pack(String rootPath, String destFile) throws IOException{
		// The chain runs file, Adler32 checksum, zip, buffer; closing the outer buffer at the end
		// closes the whole chain and finishes the archive.
		FileOutputStream out = new FileOutputStream(destFile);
		CheckedOutputStream checkedOutStream = new CheckedOutputStream(out, new Adler32());
		ZipOutputStream zout = new ZipOutputStream(checkedOutStream);
		BufferedOutputStream bufferedOutStream = new BufferedOutputStream(zout);
		byte[] data = new byte[1024];
		FileInfo fi = FileInfo.getFileInfo(rootPath);
		//把文件流压缩进zip包
		for (File f : fi.getFiles()){
			BufferedInputStream bufferedInStream = new BufferedInputStream(new FileInputStream(f));
			
			// Strips the root and one separator, so with rootPath "lib" or "lib/" the file
			// "lib\a\b.xls" becomes "a\b.xls", then "a/b.xls"; this relies on each file path
			// starting with rootPath.
			String entryName = f.getPath().substring(rootPath.endsWith("/") || rootPath.endsWith("\\") ? rootPath.length() : rootPath.length() + 1);
			entryName = entryName.replace("\\", "/");//统一使用正斜线
			ZipEntry entry = new ZipEntry(entryName);
			zout.putNextEntry(entry);
			int count = 0;
			while((count=bufferedInStream.read(data))>0){
				bufferedOutStream.write(data, 0, count);
			}
			bufferedInStream.close();
			// Flushing before the next putNextEntry sends the buffered bytes into the current
			// entry; without it they would land in the next file's entry.
			bufferedOutStream.flush();
		}
		
		bufferedOutStream.close();
	}
	
	public static void unpack(String packFile, String rootPath) throws IOException{
		final int SIZE = 1024;
		
		FileOutputStream fos = null;
		InputStream in = null;
		ZipFile zip = new ZipFile(packFile);
		for(Enumeration en = zip.entries(); en.hasMoreElements();){
			ZipEntry entry = (ZipEntry) en.nextElement();
			String rfile = entry.getName();
			String disFile = rootPath + "/" + rfile;
			File dp = new File(disFile);
			String filename = dp.getPath();
			filename = dp.getAbsolutePath();
			filename = dp.getCanonicalPath();
			// Canonical paths resolve "..", so an entry like "../x" resolves outside rootPath and
			// stops the unpack; the trailing separator also rejects a sibling such as "lib2" for
			// root "lib".
			if(!filename.startsWith(new File(rootPath).getCanonicalPath() + File.separator)){
				zip.close();
				throw new IOException("包内路径超出目标目录: " + rfile);
			}
			filename = dp.getParent();
			if(entry.isDirectory()){
				dp.mkdirs();
				continue;
			}
			// Parents are created here because an archive need not contain separate directory
			// entries.
			if(!dp.getParentFile().exists()) dp.getParentFile().mkdirs();
			
			fos = new FileOutputStream(dp);
			in = new BufferedInputStream(zip.getInputStream(entry));
			int count;
			byte data[] = new byte[SIZE];
			while((count = in.read(data, 0, SIZE)) > 0){
				fos.write(data, 0, count);
			}
			fos.close();
			in.close();
		}
		zip.close();
	}
	
	/**
	 * 列出包内文件
	 */
	public static String[] list(String packFile) throws IOException{
		ArrayList<String> files = new ArrayList<String>();
		
		ZipFile zip = new ZipFile(packFile);
		for (Enumeration<?> en = zip.entries(); en.hasMoreElements();){
			ZipEntry entry = (ZipEntry)en.nextElement();
			files.add(entry.getName());
		}
		
		return files.toArray(new String[files.size()]);
	}
	
	/**
	 * 命令行：pack &lt;表样库目录&gt; &lt;库文件&gt; | unpack &lt;库文件&gt; &lt;目录&gt; | list &lt;库文件&gt;
	 */
	public static void main(String[] args) throws IOException {
		// A missing command or missing operands fall through to the usage message.
		String op = args.length > 0 ? args[0] : "";
		if ("pack".equals(op) && args.length > 2) {
			pack(args[1], args[2]);
		} else if ("unpack".equals(op) && args.length > 2) {
			unpack(args[1], args[2]);
		} else if ("list".equals(op) && args.length > 1) {
			for (String name : list(args[1]))
				System.out.println(name);
		} else {
			System.out.println("用法：pack <表样库目录> <库文件> | unpack <库文件> <目录> | list <库文件>");
		}
	}
	
}
