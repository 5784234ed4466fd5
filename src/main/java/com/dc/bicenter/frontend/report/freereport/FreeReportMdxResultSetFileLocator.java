/*
 * Stores and reads paged report results as files under the cache root. Each locator names one
 * section directory built from cycle, template path, an MD5 digest of the sorted parameters, a
 * cache instance id and the section index. A generator calls save once per page in order; each
 * page is written atomically, and after the last page finished.xml is written, while
 * save(Throwable) writes error.log instead. Readers call find for the current page number, which
 * waits briefly for a finishing generator, reports a recorded error by deleting the cache, and
 * signals reading past the last page.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.result.ReportResultSet;
import com.dc.bicenter.util.DateUtil;
import com.dc.bicenter.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import nu.xom.Element;

/**
 * 自由报表结果集的文件缓存：查询结果按页（每页 100 行）保存在 cache.report.path 下，供翻页、再次查询、导出时读取。
 * 
 * 目录结构（FileCacheHierarchy、ReportTemplatesManager 按此解析）：
 * 
 * <pre>
 * &lt;cache.report.path&gt;/&lt;r|h|d&gt;/&lt;表样相对路径(.xls/.xlsx)&gt;/&lt;参数摘要&gt;/&lt;uuid&gt;/&lt;章节号&gt;/&lt;页组&gt;/&lt;页号&gt;.xml
 * </pre>
 * 
 * r 为实时缓存（每次查询新建），h、d 分别按小时、天缓存；每页一个 xml 文件，内容为结果集的 Java 序列化（base64）；
 * 第 0 页组中的 finished.xml 标记结果集已全部生成并记下末页号，error.log 记录生成时的出错信息。
 */
public class FreeReportMdxResultSetFileLocator extends PagedLocator<TimestampedValue<ReportResultSet>> {

	/**
	 * Example: page 250 is stored in group directory 2 as 250.xml.
	 */
	private static final int PAGES_PER_GROUP = 100;
	private static final String PAGE_EXT = ".xml";
	private static final String FINISHED_FILE = "finished.xml";
	private static final String ERROR_FILE = "error.log";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String defFileName;
	/**
	 * paramValues and locatorParams refer to the same map, from which the constructor also reads
	 * cacheCycle and uuid.
	 */
	protected final Map<String, String> paramValues;
	protected final Map<String, String> locatorParams;
	protected final int sectionIdx;

	private final String cacheCycle;
	private final String uuid;

	// 本定位器保存的下一页页号（生成结果集时由 save 依次递增，生成结束或出错后归零）
	private int nextSavePage = 0;

	public FreeReportMdxResultSetFileLocator(String defFileId, Map<String, String> locatorParams, int sectionIdx,
			int pageNo) {
		// The requested page number is held by PagedLocator and read back through getPageNo.
		super(pageNo);
		this.defFileName = defFileId;
		// A null map becomes an empty one, so the digest and lookups never see null.
		this.paramValues = locatorParams == null ? new LinkedHashMap<String, String>() : locatorParams;
		this.locatorParams = this.paramValues;
		this.sectionIdx = sectionIdx;

		String cycle = this.paramValues.get("cacheCycle");
		// Any cycle other than h or d, including null, falls back to r.
		if (!"h".equalsIgnoreCase(cycle) && !"d".equalsIgnoreCase(cycle))
			cycle = "r";
		this.cacheCycle = cycle.toLowerCase();

		String id = this.paramValues.get("uuid");
		// Without a supplied uuid one is derived: the current hour or day for h and d, a fresh
		// random id for r, so two r locators built without a uuid point at different directories.
		if (StringUtil.isNullOrBlank(id))
			id = getCacheUuid(defFileId, null, this.cacheCycle, null, this.paramValues);
		this.uuid = safeName(id);
	}

	public String getDefFileId() {
		// Example: \rpt\a.xls becomes rpt/a.xls.
		String id = defFileName == null ? "" : defFileName.replace("\\", "/");
		while (id.startsWith("/"))
			id = id.substring(1);
		return id;
	}

	public String getDefFileName() {
		return defFileName;
	}

	// ------------------------------------------------------------ 静态方法

	/**
	 * 表样文件的完整路径：report.base.path/相对路径
	 */
	public static String getDefFileFullPathName(String relativePath) {
		String base = DomainSettingManager.getSetting(null, "report.base.path");
		if (base == null)
			base = "";
		base = trimTrailingSlash(base);
		String rel = relativePath == null ? "" : relativePath;
		// Example: base /data/ and relative \x.xls give /data/x.xls.
		while (rel.startsWith("/") || rel.startsWith("\\"))
			rel = rel.substring(1);
		return base + "/" + rel;
	}

	/**
	 * 结果集缓存的根目录（cache.report.path，未配置时为临时目录下的 bicenter-cache）
	 */
	public static String getCacheFilePath() {
		String path = null;
		try {
			// Reading settings may throw before the environment is initialised; that is treated
			// like an unset path.
			path = DomainSettingManager.getSetting(null, "cache.report.path");
		} catch (BicenterException e) {
			// 运行环境尚未初始化
		}
		if (StringUtil.isNullOrBlank(path))
			path = new File(System.getProperty("java.io.tmpdir"), "bicenter-cache").getPath();
		return trimTrailingSlash(path.trim());
	}

	/**
	 * 缓存实例号：同一报表、同一组参数在一个缓存周期内相同。
	 * 
	 * @param defFileId
	 *            表样
	 * @param userId
	 *            结果因人而异时为用户号，否则为 null
	 * @param cacheCycle
	 *            r：每次新建；h：按小时；d：按天
	 * @param time
	 *            计算周期的时间，null 为当前时间
	 * @param params
	 *            查询参数（参数已体现在缓存目录中）
	 */
	public static String getCacheUuid(String defFileId, String userId, String cacheCycle, Date time,
			Map<String, String> params) {
		if (time == null)
			time = new Date();
		String id;
		if ("d".equalsIgnoreCase(cacheCycle)) {
			// All requests in the same day (d) or hour (h) get the same id and so share one cache
			// instance directory.
			id = DateUtil.convertDate(time, "yyyyMMdd");
		} else if ("h".equalsIgnoreCase(cacheCycle)) {
			id = DateUtil.convertDate(time, "yyyyMMddHH");
		} else {
			id = StringUtil.getUUIDString();
		}
		// A user id is appended as _user, so per-user results get separate instances.
		if (!StringUtil.isNullOrBlank(userId))
			id = id + "_" + safeName(userId);
		return id;
	}

	/**
	 * 去掉缓存版本信息（uuid、cacheCycle）后的查询参数
	 */
	public static Map<String, String> filterVersionInfoLocatorParams(Map<?, ?> params) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (params == null)
			return result;
		for (Map.Entry<?, ?> entry : params.entrySet()) {
			String key = String.valueOf(entry.getKey());
			// Both version keys are dropped ignoring case; null values stay null.
			if ("uuid".equalsIgnoreCase(key) || "cacheCycle".equalsIgnoreCase(key))
				continue;
			result.put(key, entry.getValue() == null ? null : entry.getValue().toString());
		}
		return result;
	}

	// ------------------------------------------------------------ ILocator

	@Override
	public TimestampedValue<ReportResultSet> find() {
		File errFile = new File(getSectionDir(), groupName(0) + "/" + ERROR_FILE);
		if (errFile.exists()) {
			// 上次生成出错：清除本次缓存，下次重新查询
			boolean hadPages = getCurrentMaxPage() >= 0;
			String message = readText(errFile);
			delete();
			if (hadPages)
				throw new BicenterException(String.format("生成报表结果时出错：%s 请重新查询！", firstLine(message)));
			return null;
		}

		File pageFile = getPageFile(getPageNo());
		// A missing page may still appear if the generator has finished but not yet written it;
		// this waits up to three seconds.
		if (!pageFile.exists())
			awaitFinishingGenerator();
		if (pageFile.exists()) {
			try {
				TimestampedValue<ReportResultSet> page = readPage(pageFile);
				registerInuse(pageFile);
				return page;
			} catch (Exception e) {
				// An unreadable page is logged and treated as not cached.
				LoggerAgent.warn(FreeReportMdxResultSetFileLocator.class, "读缓存页出错：" + pageFile.getPath(), e);
			}
		} else if (getFinishedFile().exists() && getPageNo() > getTotalPage()) {
			// 结果集已生成完毕，所取页超出末页（导出、打印逐页读取到此结束）
			throw new NomoreDataPageException("已读到最后一页！");
		}
		// Null means not available yet: the page is still being generated or was never cached.
		return null;
	}

	@Override
	public synchronized void save(TimestampedValue<ReportResultSet> value) {
		// Pages are numbered by this counter in call order, not by getPageNo.
		int page = nextSavePage;
		// Starting a new generation wipes the whole section, including any old finished.xml or
		// error.log.
		if (page == 0)
			deleteDir(getSectionDir());

		Date time = value.getTime() == null ? new Date() : value.getTime();
		Element root = new Element("page");
		XmlUtil.addAttr(root, "index", Integer.toString(page));
		XmlUtil.addAttr(root, "time", Long.toString(time.getTime()));
		XmlUtil.addAttr(root, "encoding", "java-serialization");
		// The page body is the serialized result set in MIME base64, so it is line-wrapped inside
		// the XML text.
		root.appendChild(Base64.getMimeEncoder().encodeToString(ObjectDumper.dump(value.getValue())));

		File pageFile = getPageFile(page);
		writeFile(pageFile, root.toXML());
		nextSavePage = page + 1;
		registerInuse(pageFile);

		// super.isFinished reflects the generator state held by the base class, not the marker
		// file this class's override also checks.
		if (super.isFinished()) {
			// 最后一页：记下末页号；此后完成状态以该标记为准，下次生成从第 0 页开始
			Element finished = new Element("finished");
			// totalPage is the last zero-based page index: pages 0 to 2 record 2.
			XmlUtil.addAttr(finished, "totalPage", Integer.toString(page));
			XmlUtil.addAttr(finished, "endRow", Integer.toString(getEndRow()));
			XmlUtil.addAttr(finished, "time", Long.toString(new Date().getTime()));
			writeFile(getFinishedFile(), finished.toXML());
			resetState();
		}
	}

	@Override
	public synchronized void save(Throwable ex) {
		// 第一行为出错信息，其后为堆栈
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// Line breaks are flattened so the whole message sits on the first line that find later
		// shows.
		String message = BicenterException.getErrorMessage(ex).replaceAll("[\\r\\n]+", " ");
		writeFile(new File(getSectionDir(), groupName(0) + "/" + ERROR_FILE), message + "\n" + trace);
		resetState();
	}

	@Override
	public synchronized void delete() {
		File sectionDir = getSectionDir();
		// After the section is removed, the instance directory is removed too if no other section
		// remains.
		deleteDir(sectionDir);
		File instanceDir = sectionDir.getParentFile();
		String[] rest = instanceDir.list();
		if (rest != null && rest.length == 0)
			instanceDir.delete();
		resetState();
	}

	/**
	 * 与页号无关，标识 表样+参数+缓存实例+章节
	 */
	@Override
	public String genHashCode() {
		// Example form: r/rpt/a.xls/<md5>/<uuid>/0; the page number is left out, so all pages of a
		// section share one key.
		return String.format("%s/%s/%s/%s/%d", cacheCycle, getDefFileId(), paramsDigest(), uuid, sectionIdx);
	}

	// ------------------------------------------------------------ PagedLocator

	@Override
	public boolean isMultiPage() {
		int total = getTotalPage();
		// Once finished, more than one page means totalPage above 0; before that, any saved page
		// makes this true.
		if (total >= 0)
			return total > 0;
		return getCurrentMaxPage() >= 0;
	}

	/**
	 * 末页号（从 0 起），结果集未生成完毕时小于 0
	 */
	@Override
	public int getTotalPage() {
		File f = getFinishedFile();
		if (!f.exists())
			awaitFinishingGenerator();
		if (!f.exists())
			return -1;
		try {
			Element root = XmlUtil.toXmlElement(readText(f));
			// A missing attribute yields -1, as does an unreadable marker below.
			return Integer.parseInt(XmlUtil.readAttr(root, "totalPage", "-1"));
		} catch (Exception e) {
			LoggerAgent.warn(FreeReportMdxResultSetFileLocator.class, "读缓存标记出错：" + f.getPath(), e);
			return -1;
		}
	}

	/**
	 * 已生成的最大页号，尚无时为 -1
	 */
	@Override
	public int getCurrentMaxPage() {
		int max = -1;
		// Scans every group directory for files named digits.xml; finished.xml and .tmp files are
		// skipped.
		File[] groups = getSectionDir().listFiles();
		if (groups == null)
			return max;
		for (File group : groups) {
			File[] pages = group.listFiles();
			if (pages == null)
				continue;
			for (File page : pages) {
				String name = page.getName();
				if (!name.endsWith(PAGE_EXT))
					continue;
				String no = name.substring(0, name.length() - PAGE_EXT.length());
				if (no.matches("\\d+"))
					max = Math.max(max, Integer.parseInt(no));
			}
		}
		return max;
	}

	@Override
	public boolean isFinished() {
		// True when the generator reports done or a previous run left finished.xml.
		return super.isFinished() || getFinishedFile().exists();
	}

	// ------------------------------------------------------------ 文件

	private File getSectionDir() {
		File dir = new File(getCacheFilePath(), cacheCycle);
		dir = new File(dir, getDefFileId());
		dir = new File(dir, paramsDigest());
		dir = new File(dir, uuid);
		return new File(dir, Integer.toString(sectionIdx));
	}

	private File getPageFile(int page) {
		return new File(new File(getSectionDir(), groupName(page)), page + PAGE_EXT);
	}

	private File getFinishedFile() {
		return new File(new File(getSectionDir(), groupName(0)), FINISHED_FILE);
	}

	private static String groupName(int page) {
		// Integer division: pages 0 to 99 share group 0.
		return Integer.toString(page / PAGES_PER_GROUP);
	}

	/**
	 * 生成线程已标记完成、正在保存末页时，稍候其保存完毕
	 */
	private void awaitFinishingGenerator() {
		// Polls every 20 ms for up to 3 s while the generator registered for this locator reports
		// all finished; returns at once when none is registered or it is still running.
		long deadline = System.currentTimeMillis() + 3 * 1000L;
		ResultSetGenerator generator = FreeReportResultSetManager.getGenerator(this);
		while (generator != null && generator.isAllFinished() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting.
				Thread.currentThread().interrupt();
				return;
			}
			generator = FreeReportResultSetManager.getGenerator(this);
		}
	}

	private void resetState() {
		nextSavePage = 0;
		// Clears the end row held by the base class for the next generation.
		setEndRow(null);
	}

	/**
	 * 参数（不含版本信息）的摘要，作为缓存目录名
	 */
	private String paramsDigest() {
		StringBuilder sb = new StringBuilder();
		// Sorting keys keeps parameter order out of the digest: b=2,a=1 and a=1,b=2 both hash
		// a=1&b=2&.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(
				filterVersionInfoLocatorParams(paramValues)).entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(UTF8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new BicenterException(e);
		}
	}

	private static TimestampedValue<ReportResultSet> readPage(File pageFile) {
		Element root = XmlUtil.toXmlElement(readText(pageFile));
		byte[] data = Base64.getMimeDecoder().decode(root.getValue().trim());
		ReportResultSet rs = (ReportResultSet) ObjectDumper.load(new ByteArrayInputStream(data));
		// Pages without a time attribute fall back to the file's modification time.
		long time = Long.parseLong(XmlUtil.readAttr(root, "time", Long.toString(pageFile.lastModified())));
		return new TimestampedValue<ReportResultSet>(rs, new Date(time));
	}

	/**
	 * 先写临时文件再改名，读者不会读到写了一半的文件
	 */
	private static void writeFile(File file, String content) {
		File dir = file.getParentFile();
		// Existence is checked again after a failed mkdirs, since another thread may have created
		// the directory meanwhile.
		if (!dir.exists() && !dir.mkdirs() && !dir.exists())
			throw new BicenterException("创建缓存目录失败：" + dir.getPath());
		File tmp = new File(dir, file.getName() + ".tmp");
		try {
			Files.write(tmp.toPath(), content.getBytes(UTF8));
			// ATOMIC_MOVE makes the rename all-or-nothing; where the file system cannot do it,
			// Files.move throws and the write fails with the temp file removed.
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			tmp.delete();
			throw new BicenterException("写缓存文件出错：" + file.getPath(), e);
		}
	}

	private static String readText(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), UTF8);
		} catch (IOException e) {
			throw new BicenterException("读缓存文件出错：" + file.getPath(), e);
		}
	}

	private static void deleteDir(File dir) {
		// Depth-first: children go before the directory itself; a missing directory does nothing.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDir(child);
		}
		if (dir.exists() && !dir.delete())
			LoggerAgent.warn(FreeReportMdxResultSetFileLocator.class, "删除缓存失败：" + dir.getPath());
	}

	private static void registerInuse(File pageFile) {
		try {
			ResourceManager.registerInuseFile(pageFile);
		} catch (Throwable e) {
			LoggerAgent.warn(FreeReportMdxResultSetFileLocator.class, "登记使用中的缓存出错", e);
		}
	}

	private static String firstLine(String text) {
		if (text == null)
			return "";
		int i = text.indexOf('\n');
		return (i < 0 ? text : text.substring(0, i)).trim();
	}

	private static String trimTrailingSlash(String path) {
		// Keeps at least one character, so a root path of / is not emptied.
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\")))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	/**
	 * 只保留可用作目录名的字符
	 */
	private static String safeName(String name) {
		// Example: user.a@b becomes user_a_b.
		return name.replaceAll("[^A-Za-z0-9_\\-]", "_");
	}
}
