/*
 * Caches parsed report template definitions (ReportDefine) read from spreadsheet files. The files
 * can be plain files under the report base path, files in directory libraries, or entries in zip
 * libraries that hold precompiled .obj entries. getReportDefine tries the physical file first;
 * otherwise it splits a "lib/name" string and reads from a directory or zip library. File-based
 * entries live in packageCaches, keyed by normalized package name and then by file path; zip
 * libraries live in domainCaches, keyed by library name. Each entry keeps the source modification
 * time and its last check time, and the source file is only re-checked after more than
 * refreshIntervalSeconds. Compiling writes a serialized ".obj" file beside the source and gives it
 * the same modification time, which is how later loads tell a fresh .obj from a stale one.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.web.html.HtmlUtil;
import com.dc.bicenter.util.ObjectUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 表样定义缓存、管理类
 * 
 * 缓存的单位是 excel 文件，对于 excel 的解析由模板定义对象 ReportDefine 的 readDefine 完成
 * 
 * 提供的主要功能：
 * <ul>
 * <li>提供表样 excel 文件的解析的对象</li>
 * <li>表样解析对象的缓存、缓存的更新</li>
 * <li>对表样文件（excel）进行刷新检测（新增、更新了的）、编译</li>
 * <li>提供表样 excel 文件的输入流</li>
 * </ul>
 * 
 */
public class ReportTemplatesManager {
	/**
	 * 缓存每隔多少时间检测一次文件的刷新
	 */
	private static float refreshIntervalSeconds = 5.0f;

	// 按包名（规范化后）缓存的表样定义对象，包内以表样文件路径为 key
	static Map<String, Map<String, CachedTemplate>> packageCaches = new ConcurrentHashMap<String, Map<String, CachedTemplate>>();

	// 按表样库名缓存的打包表样库
	static Map<String, DomainCache> domainCaches = new ConcurrentHashMap<String, DomainCache>();

	/**
	 * 判断指定文件是否是模板文件
	 * 
	 * @param name
	 * @return
	 */
	public static boolean isTemplateFile(String name) {
		// The check ignores case, so "Sales.XLSX" counts as a template; a null name throws
		// NullPointerException.
		name = name.toLowerCase();
		return name.endsWith(".xlsx") || name.endsWith(".xls");
	}

	/**
	 * 判断指定文件名是否包含有图形部分，如 ***.chart.xlsx
	 * 
	 * @param name
	 * @return
	 */
	public static boolean containChartHints(String name) {
		name = name.toLowerCase();
		// The name must contain a dot, because lastIndexOf returns -1 otherwise and substring
		// throws. Example: "a.chart.xlsx" becomes "a.chart", which ends with ".chart".
		String name_ = name.substring(0, name.lastIndexOf("."));
		return name_.toLowerCase().endsWith(".chart");
	}

	/**
	 * 判断文件中是否包含 kpi ，即是否有 *.kpi.xls (x)
	 * 
	 * @param name
	 * @return
	 */
	public static boolean containKpiHints(String name) {
		name = name.toLowerCase();
		// Same stripping as containChartHints: "b.kpi.xls" becomes "b.kpi", so the result is true;
		// a name without a dot throws.
		String name_ = name.substring(0, name.lastIndexOf("."));
		return name_.toLowerCase().endsWith(".kpi");
	}

	/**
	 * 根据报表的名称，获取对应的报表文件的流
	 * 
	 * @param reportName
	 * @return
	 * @throws IOException
	 */
	public static InputStream getReportAsStream(String reportName) throws IOException {
		String r = reportName;
		// A bare name gets ".xls" added, so "sales/month" is looked up as "sales/month.xls".
		if (!isTemplateFile(r))
			r += ".xls";
		String file = FreeReportMdxResultSetFileLocator.getDefFileFullPathName(r);
		File f = new File(file);
		if (f.exists()) {
			return new BufferedInputStream(new FileInputStream(f));
		}
		// 文件不存在时，尝试从表样库中读取
		file = file.replace(DomainSettingManager.getSetting(null, "report.base.path"), "");
		if (file.startsWith("/") || file.startsWith("\\")) {
			file = file.substring(1);
		}
		int i = file.indexOf("/");
		// Only a forward slash after the first character counts as the library separator; a path
		// with no such slash ends in the exception below.
		if (i > 0) {
			// 模型名
			String d = file.substring(0, i);
			// 模板名
			String n = file.substring(i + 1);
			if (!ReportTemplatesManager.isTemplateFile(n))
				n += ".xls"; //$NON-NLS-1$
			// Returns null when the zip exists but has no entry of that name.
			return openLibEntry(d, n);
		}
		throw new BicenterException("表样 : " + HtmlUtil.toHtmlContent(reportName) + "  不存在！");
	}

	/**
	 * 读取表样库包中的指定条目的输入流
	 * 
	 * @param domain
	 * @param name
	 * @return
	 * @throws IOException
	 */
	private static InputStream openLibEntry(String domain, String name) throws IOException {
		// The library path comes from the "<domain>.report.lib" setting, and the library is opened
		// as a zip here.
		String libPath = getLibPath(domain);
		File f = new File(libPath);
		if (!f.exists()) {
			throw new BicenterException("表样库文件：" + libPath + "不存在!");
		}
		ZipFile zip = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			zip = new ZipFile(libPath);
			ZipEntry e = zip.getEntry(name);
			if (e == null) {
				// A missing entry gives null rather than an exception; the finally block still
				// closes the zip.
				return null;
			}
			in = new BufferedInputStream(zip.getInputStream(e));
			// The whole entry is copied into memory so the zip can be closed before the stream is
			// handed back.
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = in.read(buffer, 0, 1024)) > 0) {
				out.write(buffer, 0, read);
			}
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			// Every failure while reading, including a corrupt zip, is rethrown as this exception
			// without the original cause.
			throw new BicenterException("读表样库文件 ： " + libPath + " 失败！");
		} finally {
			try {
				if (null != out) {
					out.close();
				}
				if (null != in) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != zip) {
				zip.close();
			}

		}

	}

	/**
	 * 根据模板名称，获取表样模板的解析对象（表样定义对象），优先查找物理文件，否则从表样库中查找
	 * 
	 * @param reportName
	 * @return
	 */
	public static ReportDefine getReportDefine(String reportName) {
		String name = reportName;
		String defPath = findDefFilePath(name);
		if (defPath != null) {
			// A physical file is cached with a null domain and the global report base path, keyed
			// by its full path.
			return getDefineCached(null, DomainSettingManager.getSetting(null, ("report.base.path")), defPath,
					new File(defPath));
		}
		int i = name.indexOf("/");
		if (i > 0) {
			String libName = name.substring(0, i);
			String defName = name.substring(i + 1);
			// Falls back to a library only when a "<lib>.report.lib" setting exists for the part
			// before the first slash.
			if (null != getLibPath(libName)) {
				return getDefineFromLib(libName, defName);
			}
		}
		throw new BicenterException("表样 : " + HtmlUtil.toHtmlContent(reportName) + "  不存在！");
	}

	/**
	 * 从缓存中查找表样定义对象：若物理文件存在，则在默认空领域的缓存中按文件路径查找，否则按 领域/名称 查找
	 * 
	 * @param name
	 * @return 缓存中不存在时返回 null
	 */
	private static ReportDefine getCachedDefine(String name) {
		String tempPath = findDefFilePath(name);
		String domainName = null;
		Map<String, CachedTemplate> templatesOfDomain = null;
		if (null != tempPath) { // 直接物理路径查找
			// Physical files are looked up in the package map stored under the empty-string key,
			// keyed by full path.
			templatesOfDomain = packageCaches.get("");
			if (templatesOfDomain != null && templatesOfDomain.containsKey(tempPath))
				return templatesOfDomain.get(tempPath).define;
		} else { // 按领域查找
			CachedTemplate tmp = null;
			int i = name.indexOf("/");
			// With no slash, i is -1, so defName is the whole name and domainName stays null.
			String defName = name.substring(i + 1);
			if (i > 0) {
				domainName = name.substring(0, i); //$NON-NLS-1$
			}
			// The library map is keyed by the part after the slash; it returns the cached
			// definition without checking whether it is stale.
			templatesOfDomain = packageCaches.get(CacheKey.normalizePackName(domainName));
			if (templatesOfDomain != null && templatesOfDomain.containsKey(defName)) {
				tmp = templatesOfDomain.get(defName);
				return tmp.define;
			}
		}

		LoggerAgent.debug(ReportTemplatesManager.class, String.format("%s template cache is not exist!", name));
		// Null tells callers such as getCacheDuranceByCachePath that nothing is cached, and
		// nothing is compiled here.
		return null;
	}

	/**
	 * 检查用户目录中是否存在所指的表样文件，存在则返回其路径，否则返回 null
	 * 
	 * @param reportName
	 * @return
	 */
	private static String findDefFilePath(String reportName) {
		String name = reportName;
		String file = null;
		file = FreeReportMdxResultSetFileLocator.getDefFileFullPathName(name);
		File f = new File(file);
		if (f.exists()) {
			// Returns the path only when the resolved file exists, so a null result means "try a
			// library".
			return f.getPath();
		}
		return null;
	}

	/**
	 * 截取出类似 domain/name.xlsx 的相对路径
	 * 
	 * @param path
	 * @return
	 */
	private static String toTemplateRelativePath(String path) {
		if (path == null)
			return null;
		String cahcePath = FreeReportMdxResultSetFileLocator.getCacheFilePath();
		// Both paths use forward slashes before the prefix test, so Windows and Unix separators
		// compare the same.
		cahcePath = cahcePath.replace("\\", "/");
		path = path.replace("\\", "/");
		String rtn = "";
		if (path.startsWith(cahcePath)) {
			rtn = path.substring(cahcePath.length());
			// Strips one leading "/d", "/h" or "/r" segment after the cache root. Example: cache
			// "/c" and path "/c/d/sales/r.xlsx/p.html" give "/sales/r.xlsx/p.html".
			if (rtn.startsWith("/d")) {
				rtn = rtn.substring("d".length() + 1);
			} else if (rtn.startsWith("/h")) {
				rtn = rtn.substring("h".length() + 1);
			} else if (rtn.startsWith("/r")) {
				rtn = rtn.substring("r".length() + 1);
			}
			// ".xls/" does not match inside ".xlsx/", so xlsx paths reach the second branch. In
			// the example, cutting after ".xlsx" and removing the leading slash gives
			// "sales/r.xlsx".
			if (rtn.indexOf(".xls/") > -1) {
				rtn = rtn.substring(0, rtn.lastIndexOf(".xls/") + 4);
			} else if (rtn.indexOf(".xlsx/") > -1) {
				rtn = rtn.substring(0, rtn.lastIndexOf(".xlsx/") + 5);
			} else {
				// A path with no template-file segment is not a cache path for a template, so the
				// result is null.
				return null;
			}
			if (rtn.startsWith("/")) {
				rtn = rtn.substring(1);
			}
		} else {
			return null;
		}
		return rtn;
	}

	/**
	 * 根据缓存名获取该缓存的保持时长
	 * 
	 * @param cachePath
	 * @return
	 */
	public static Long getCacheDuranceByCachePath(String cachePath) {
		cachePath = cachePath.replace("\\", "/");
		cachePath = toTemplateRelativePath(cachePath);
		if (cachePath == null) {
			return null;
		}
		ReportDefine define = getCachedDefine(cachePath);
		if (define != null) {
			// The duration comes only from a definition that is already cached; null means no
			// template could be matched.
			return define.getCacheDurance();
		}
		return null;
	}

	/**
	 * 获取报表定义在缓存中的容器
	 * 
	 * @param packName
	 * @return
	 */
	private static Map<String, CachedTemplate> getPackageCache(String packName) {
		String n = CacheKey.normalizePackName(packName);
		// The first request for a package creates its map and, for a non-blank name, loads that
		// library's jdbcDomain.properties.
		if (packageCaches.get(n) == null) {
			packageCaches.put(n, new ConcurrentHashMap<String, CachedTemplate>());
			loadDomainProperties(n);
		}
		return packageCaches.get(n);
	}

	/**
	 * 加载表样库目录下的 jdbcDomain.properties
	 * 
	 * @param domain
	 */
	private static void loadDomainProperties(String domain) {
		if (StringUtil.isNullOrBlank(domain)) {
			return;
		}
		// This reads jdbcDomain.properties from the library directory and passes it to
		// DomainSettingManager.init for that domain. A missing file is skipped, and read errors
		// are only printed.
		String path = getLibPath(domain).replace("\\", "/") + "/jdbcDomain.properties";
		File f = new File(path);
		if (f.exists()) {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(f));
				DomainSettingManager.init(domain, in);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (null != in)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * 根据领域和文件在缓存中查找具体的对象引用（须处理外部修改）
	 * 
	 * @param name
	 *            领域的名字
	 * @param basePath
	 * @param xlsPath
	 *            绝对路径
	 * @param f
	 *            定义 文件
	 * @return
	 */
	private static ReportDefine getDefineCached(String name, String basePath, String xlsPath, File f) {
		// CacheLoader.getOrCompile first makes sure an entry exists and is current, loading the
		// .obj when it matches. The checks below then see an entry that is already present.
		CacheLoader.getOrCompile(name, basePath, xlsPath, f);
		Map<String, CachedTemplate> packageCache = getPackageCache(name);
		if (!packageCache.containsKey(xlsPath)) {
			compileIntoCache(name, basePath, xlsPath);
		} else {
			CachedTemplate cached = packageCache.get(xlsPath);
			Date now = new Date();
			// The file is only checked after more than 5000 ms (5.0 s × 1000) since the last
			// check, so repeated calls within that window cost no file system access.
			if (now.getTime() - cached.lastChecked.getTime() > refreshIntervalSeconds * 1000) {
				if (cached.fileTime != f.lastModified()) {
					compileIntoCache(name, basePath, xlsPath);
				}
				// The check time is reset even when the file did not change, which starts a new
				// interval.
				cached.lastChecked = new Date();
			}
		}
		return packageCache.get(xlsPath).define;
	}

	/**
	 * 从表样库中查找指定的报表
	 * 
	 * @param domain
	 * @param reportName
	 * @return
	 * @throws BicenterException
	 */
	private static ReportDefine getDefineFromLib(String domain, String reportName) {
		String libLocator = getLibPath(domain);
		File file = new File(libLocator);
		if (!file.exists()) {
			throw new BicenterException("表样库：" + domain + " 不存在!");
		}
		// 包是目录
		if (file.isDirectory()) {
			return getDefineFromDir(domain, file, reportName);
		}
		// 包是 jar
		return getDefineFromPackage(domain, reportName);
	}

	/**
	 * 读取目录型的包
	 * 
	 * @param domain
	 * @param libFile
	 * @param defName
	 * @return
	 * @throws BicenterException
	 */
	private static ReportDefine getDefineFromDir(String domain, File libFile, String defName) {
		String path = libFile.getPath().replace("\\", "/");
		String name = defName;
		if (!isTemplateFile(name)) {
			name += ".xls"; //$NON-NLS-1$
		}
		// The entry is resolved under the library directory with forward slashes. Example: library
		// "/libs/sales" and name "m" give "/libs/sales/m.xls".
		String def = path + "/" + name.replace("\\", "/");
		File f = new File(def);
		if (f.exists()) {
			// The directory path becomes the base path passed to the reader, and the entry is
			// cached under the domain's package map.
			return getDefineCached(domain, path, f.getPath(), f);
		}
		throw new BicenterException("报表库 " + domain + " 中不存在名为：" + defName + " 的表样");

	}

	/**
	 * 从包型的领域里取指定的报表样<br>
	 * 
	 * @param domain:
	 *            领域的名字
	 * @param name:
	 *            领域下报表的名字
	 * @return
	 */
	private static ReportDefine getDefineFromPackage(String domain, String name) {
		// Reloads the whole zip when it has never been loaded or its modification time has
		// changed. After that, dc is non-null for this domain.
		if (needsLibReload(domain)) {
			loadLibPackage(domain);
		}
		DomainCache dc = domainCaches.get(domain);
		if (!isTemplateFile(name)) {
			name += ".xls"; //$NON-NLS-1$
		}
		// Entries are keyed by their zip name without ".obj", for example "m.xls", so the name
		// needs the same extension added first.
		CachedTemplate cached = dc.templates.get(name);
		if (cached == null) {
			throw new BicenterException("报表库中不存在名为：" + name + " 的表样");
		}
		return cached.define;
	}

	/**
	 * 获取当前领域的表样库路径
	 * 
	 * @param domain
	 * @return
	 */
	private static String getLibPath(String domain) {
		// The setting is always read from the global (null-domain) settings.
		return DomainSettingManager.getSetting(null, (domain + ".report.lib"));
	}

	/**
	 * 加载一个表样库
	 * 
	 * @param libName
	 * 
	 * @throws BicenterException
	 *             文件不存在等原因
	 */
	@SuppressWarnings("unchecked")
	private static void loadLibPackage(String libName) {
		InputStream in = null;
		try {
			in = openLibEntry(libName, "jdbcDomain.properties");
			if (in != null)
				DomainSettingManager.init(libName, in);
		} catch (Exception ex) {
			throw new BicenterException("读表样库配置文件出错！", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		String libPath = getLibPath(libName);
		File file = new File(libPath);
		if (!file.exists()) {
			throw new BicenterException("表样库文件：" + libPath + "不存在!");
		}
		// A new map is built and put into domainCaches at the end, so readers keep the old library
		// until the reload succeeds.
		Map<String, CachedTemplate> libCaches = new ConcurrentHashMap<>();
		ZipFile f = null;
		try {
			f = new ZipFile(libPath);
		} catch (Exception e) {
			throw new BicenterException("读表样库文件 ： " + libPath + " 失败！");
		}
		Enumeration en = f.entries();
		while (en.hasMoreElements()) {
			ZipEntry e = (ZipEntry) en.nextElement();
			String name = e.getName();
			// Only precompiled ".obj" entries are loaded; spreadsheets inside the zip are not
			// parsed here.
			if (name.endsWith(".obj")) {
				InputStream in2 = null;
				ReportDefine define = null;
				try {
					in2 = new BufferedInputStream(f.getInputStream(e));
					define = (ReportDefine) ObjectUtil.loadObject(f.getInputStream(e));
					define.setPackageName(libName);
					// The key drops the 4-character ".obj" suffix, so "sales/m.xls.obj" becomes
					// "sales/m.xls". Each template's time is its zip entry time.
					libCaches.put(name.substring(0, name.length() - 4).replace("\\", "/"),
							new CachedTemplate(define, e.getTime()));
				} catch (Exception e2) {
					// One unreadable object stops the whole load, and the library is reported as
					// needing recompilation.
					throw new BicenterException("表样库文件 ： " + libPath + "需要重新编译！", e2);
				} finally {
					if (in2 != null) {
						try {
							in2.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
			}
		}
		if (f != null)
			try {
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// The library's time is the zip file's modification time, which needsLibReload compares
		// against later.
		domainCaches.put(libName, new DomainCache(libCaches, file.lastModified()));
	}

	/**
	 * 判断指定领域，下的对象是否需要刷新<br>
	 * 
	 * @param domain
	 * @return
	 */
	private static boolean needsLibReload(String domain) {
		if (!domainCaches.containsKey(domain)) {
			return true;
		}
		String targetZipPath = getLibPath(domain);
		File file = new File(targetZipPath);
		DomainCache dc = domainCaches.get(domain);
		Date now = new Date();
		// A reload needs both more than 5 s since the load and a different zip modification time.
		// lastChecked is not reset here, so after 5 s every call compares the time.
		if (now.getTime() - dc.lastChecked.getTime() > refreshIntervalSeconds * 1000
				&& dc.fileTime != file.lastModified()) {
			return true;
		}
		return false;
	}

	/**
	 * 根据目录下的对象缓存与文件本身的修改时间对比查找与 path 对应的缓存条目<br>
	 * 
	 * n 秒去判断一个文件的修改事件
	 * 
	 * @param templates
	 * @param path
	 * @param file
	 *            定义文件
	 * @return
	 */
	private static boolean isStaleEntry(Map<String, CachedTemplate> templates, String path, File file) {
		// A missing map or a missing key counts as stale, so the caller compiles. This check
		// leaves lastChecked unchanged.
		if (templates == null) {
			return true;
		}
		if (templates.containsKey(path)) {
			CachedTemplate cached = templates.get(path);
			Date now = new Date();
			if (now.getTime() - cached.lastChecked.getTime() > refreshIntervalSeconds * 1000) {
				if (cached.fileTime != file.lastModified()) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 编译文件到缓存中
	 * 
	 * @param name 领域的名字
	 * @param basePath
	 * @param defPath
	 *            绝对路径
	 */
	private static synchronized void compileIntoCache(String name, String basePath, String defPath) {
		// Runs under the class lock and checks staleness again, so a caller that waited does not
		// recompile what another thread just cached.
		name = CacheKey.normalizePackName(name);
		Map<String, CachedTemplate> packageCache = getPackageCache(name);

		String path = defPath;
		File f = new File(path);

		if (isStaleEntry(packageCache, defPath, f)) {
			ReportDefine m = readDefine(basePath, path);
			m.setPackageName(name);
			// The in-memory entry is replaced before the .obj is written, so a failed dump is only
			// logged and the new definition is still served.
			packageCache.put(defPath, new CachedTemplate(m, f.lastModified()));
			String p = path + ".obj";
			try {
				ObjectUtil.dump(m, p);
				(new File(p)).setLastModified(f.lastModified());
			} catch (Exception e) {
				LoggerAgent.error(ReportTemplatesManager.class, "编译：" + defPath + "出错！", e);
			}
		} else {
			CachedTemplate cached = packageCache.get(defPath);
			cached.lastChecked = new Date();
		}
	}

	/**
	 * 编译
	 * 
	 * @param domain
	 *            如果为空，则为包外的文件
	 * @param f
	 * @throws FileNotFoundException
	 */
	public static void compile(String domain, File f) throws FileNotFoundException {
		String path = f.getPath();
		// The domain argument is forwarded as the first argument of ReportDefine.readDefine, with
		// the configured read engine.
		ReportDefine template = readDefine(domain, path);
		String p = path + ".obj";
		ObjectUtil.dump(template, p);
		File oFile = new File(p);
		if (oFile.exists())
			oFile.setLastModified(f.lastModified());
	}

	/**
	 * 生成某对象的 xml 描述
	 * 
	 * @param domain
	 * @param f
	 * @param xlsMode
	 * @throws FileNotFoundException
	 */
	public static void genXml(String domain, File f, String xlsMode) throws FileNotFoundException {
		String path = f.getPath();
		ReportDefine template = ReportDefine.readDefine(domain, path, xlsMode);
		// Only the first section's result set is written. A newline goes after every '>', and the
		// output path is, for example, "a.xlsx-poi.xml" for source "a.xlsx" and mode "poi".
		ReportSectionDefine section = template.getSections().get(0);
		String xmlstr = section.resultSet.toXml().toXML().replaceAll(">", ">\n");
		String p = path + "-" + xlsMode + ".xml";
		OutputStream out = new FileOutputStream(p);
		try {
			// The text is encoded with the platform default charset.
			out.write(xmlstr.getBytes());
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 装载已编译的 obj 缓存
	 * 
	 * @param packageCache
	 * @param f
	 * @throws Exception
	 */
	private static void loadCachedDefine(Map<String, CachedTemplate> packageCache, File f) throws Exception {
		String path = f.getPath();
		String p = path + ".obj";
		File ofile = new File(p);
		// Loads only when the path is not cached yet and an .obj exists with exactly the source's
		// modification time. Otherwise nothing is done, and nothing is thrown.
		if (!packageCache.containsKey(path) && ofile.exists() && f.lastModified() == ofile.lastModified()) {
			try {
				ReportDefine o = (ReportDefine) ObjectUtil.loadObject(p);
				packageCache.put(path, new CachedTemplate(o, f.lastModified()));
			} catch (Exception e2) {
				// Errors are passed on so loadTempletes can report InvalidClassException (a stored
				// object from an incompatible class) separately.
				throw e2;
			}
		}
	}

	// 使用配置的读取引擎（read.engin）解析表样文件
	private static ReportDefine readDefine(String domain, String path) {
		// The engine name comes from the global "read.engin" setting, so every parse uses the same
		// engine.
		return ReportDefine.readDefine(domain, path, DomainSettingManager.getSetting(null, "read.engin")); //$NON-NLS-1$
	}

	// 重新编译模型目录中的所有表样
	public static int recompile(String domain, String path) {
		FileInfo fileinfo = FileInfo.getFileInfo(path);
		int count = 0;
		for (File f : fileinfo.getFiles()) {
			if (!isTemplateFile(f.getName())) {
				continue;
			}
			// Only templates whose .obj is missing or out of date are compiled; the count includes
			// successes only.
			if (needsRecompile(f)) {
				try {
					compile(domain, f);
					count++;
				} catch (Exception e) {
					System.out.println(String.format("！！！！！ 重新编译 %s 失败！", f.getPath()));
				}
			}
		}
		return count;
	}

	/**
	 * A template needs compiling when its .obj sibling is missing or has a different modification
	 * time from the source; times that are equal in any direction count as current.
	 */
	private static boolean needsRecompile(File f) {
		String p = f.getPath() + ".obj";
		File o = new File(p);
		if (!o.exists()) {
			return true;
		}
		if (f.lastModified() != o.lastModified()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Preloads up-to-date .obj files from a directory into the domain's package map. The count
	 * includes every template file that did not throw, even one that was skipped because it was
	 * already cached or had no matching .obj. Paths that failed with InvalidClassException are
	 * added to errorOfVersion when that set is given.
	 */
	public static int loadTempletes(String domain, String path, Set<String> errorOfVersion) {
		Map<String, CachedTemplate> packageCache = getPackageCache(domain);
		FileInfo fileinfo = FileInfo.getFileInfo(path);
		int count = 0;
		for (File f : fileinfo.getFiles()) {
			if (!isTemplateFile(f.getName())) {
				continue;
			}
			try {
				loadCachedDefine(packageCache, f);
				count++;
			} catch (InvalidClassException ie) {
				if (errorOfVersion != null)
					errorOfVersion.add(f.getPath());
			} catch (Exception e3) {
				System.out.println(String.format("！！！！载入表样 %s 失败", f.getPath()));
				e3.printStackTrace();
			}
		}
		return count;
	}

	// 编译所指定的目录
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("give me the root path and read engin name(poi or jxl)!");
			return;
		}
		String path = args[0];
		// A missing path is only reported; the run continues and compiles whatever FileInfo
		// returns.
		if (!new File(path).exists()) {
			System.out.println("the path is not exist!");
		}
		String engin = args[1];
		if (DomainSettingManager.getBaseProperties() == null)
			DomainSettingManager.init("", new java.io.ByteArrayInputStream(new byte[0]));
		DomainSettingManager.getBaseProperties().setProperty("read.engin", engin);
		FileInfo fileinfo = FileInfo.getFileInfo(path);
		int count = 0;
		for (File f : fileinfo.getFiles()) {
			if (!isTemplateFile(f.getName())) {
				continue;
			}
			try {
				System.out.print("编译表样：　" + f.getName() + "...");
				// The root path is passed as the domain, so it becomes the first argument given to
				// the reader.
				compile(path, f);
				System.out.println("  完成");
				count++;
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}
		System.out.println("共编译：" + count + " 个表样");
	}

	/**
	 * Holds one loaded zip library. fileTime is the zip's modification time when loaded, and
	 * lastChecked is set once, at load time.
	 */
	private static class DomainCache {
		Map<String, CachedTemplate> templates;
		Date lastChecked;
		long fileTime;

		public DomainCache(Map<String, CachedTemplate> templates, long lastModified) {
			this.templates = templates;
			this.fileTime = lastModified;
			this.lastChecked = new Date();
		}
	}

	/**
	 * Holds one cached definition. fileTime is the source (or zip entry) modification time it was
	 * built from, and lastChecked marks the start of the current 5 s window with no re-check.
	 */
	private static class CachedTemplate {
		ReportDefine define;
		Date lastChecked;
		long fileTime;

		public CachedTemplate(ReportDefine define, long lastModified) {
			this.define = define;
			this.fileTime = lastModified;
			this.lastChecked = new Date();
		}
	}

	private static class CacheLoader {
		/**
		 * Both branches compile, so when this returns the entry exists; whether compileIntoCache
		 * loads an .obj or parses the source depends on the .obj time.
		 */
		public static ReportDefine getOrCompile(String domain, String basePath, String defPath, File f) {
			Map<String, CachedTemplate> packageCache = getPackageCache(domain);
			if (!packageCache.containsKey(defPath)) {
				compileIntoCache(domain, basePath, defPath);
			} else if (isStaleEntry(packageCache, defPath, f)) {
				compileIntoCache(domain, basePath, defPath);
			}
			return packageCache.get(defPath).define;
		}

		private static boolean isStaleEntry(Map<String, CachedTemplate> packCache, String defPath, File f) {
			if (packCache == null) {
				return true;
			}
			if (packCache.containsKey(defPath)) {
				CachedTemplate cached = packCache.get(defPath);
				Date now = new Date();
				// Unlike the outer check, this one resets lastChecked. After 5 s it also reports
				// stale when the .obj is missing or its time differs from the source.
				if (now.getTime() - cached.lastChecked.getTime() > refreshIntervalSeconds * 1000) {
					String p = defPath + ".obj";
					File of = new File(p);
					cached.lastChecked = now;
					if (cached.fileTime != f.lastModified()) {
						return true;
					} else if (of.exists()) {
						if (of.lastModified() != f.lastModified()) {
							return true;
						}
					} else {
						return true;
					}
				}
			} else {
				return true;
			}
			return false;
		}

		// 优先载入已编译的 obj 缓存，失败或过期时重新编译
		synchronized private static void compileIntoCache(String domain, String basePath, String defPath) {
			domain = CacheKey.normalizePackName(domain);
			Map<String, CachedTemplate> packageCache = getPackageCache(domain);

			String path = defPath;
			File f = new File(path);
			String p = path + ".obj";
			File of = new File(p);
			boolean needCompile = true;
			if (of.exists() && of.lastModified() == f.lastModified()) {
				try {
					// The entry is removed first because loadCachedDefine skips paths that are
					// already cached. Without this, a stale definition would stay in place.
					packageCache.remove(f.getPath());
					loadCachedDefine(packageCache, f);
					needCompile = false;
				} catch (Exception e) {
				}
			}
			if (needCompile) {
				// Reached when there is no .obj, its time differs from the source, or it could not
				// be loaded. The new .obj then gets the source's time.
				ReportDefine m = readDefine(basePath, path);
				m.setPackageName(domain);
				packageCache.put(defPath, new CachedTemplate(m, f.lastModified()));
				try {
					ObjectUtil.dump(m, p);
					(new File(p)).setLastModified(f.lastModified());
				} catch (Exception e) {
					LoggerAgent.error(ReportTemplatesManager.class, "编译：" + defPath + "出错！", e);
				}
			}

		}
	}
}
