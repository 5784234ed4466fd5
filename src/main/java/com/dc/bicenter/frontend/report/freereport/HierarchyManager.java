/*
 * Caches hierarchy definitions per domain, caches the headers built from them, and serves whole or
 * depth-cropped hierarchies filtered by a user's bound members. Lookups try the named domain first
 * and fall back to the global (null domain) definition when it has none. Each header sits in a
 * two-level timestamped entry: the outer time records the last access and the inner time records
 * when the header was built. An access past the definition's cache duration queues a rebuild on
 * one background thread, while the current header is still returned. Definitions are guarded by
 * the class monitor and headers by headerCache itself.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.result.Header;
import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.IContext;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HierarchyManager {
	
	/**
	 * One worker thread, so queued refresh tasks run one after another.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Outer key is the normalized domain name and inner key the hierarchy name; entries are added
	 * inside the class-level lock and never removed.
	 */
	private static HashMap<String, HashMap<String, TimestampedValue<HierarchyDefine>>> defineCache =new HashMap<String, HashMap<String, TimestampedValue<HierarchyDefine>>>();

	/**
	 * Keyed by CacheKey.genCacheKey(domain, hierarchy); cacheHierarchy replaces entries whole and
	 * nothing removes them.
	 */
	private static HashMap<String, TimestampedValue<TimestampedValue<Header>>> headerCache = new HashMap<String, TimestampedValue<TimestampedValue<Header>>>();// <--{domainName:
																														// hierarchyName}
																														// -->{lastAccessTime:
																														// [
																														// {lastRefreshTime:
																														// hierarchyInstance}
																														// ]}

	synchronized private static HashMap<String, TimestampedValue<HierarchyDefine>> getDefineMap(String domainName){
		domainName = CacheKey.normalizePackName(domainName);
		// Creates the inner map on first use, so callers never get null back.
		if(!defineCache.containsKey(domainName)){
			defineCache.put(domainName, new HashMap<String, TimestampedValue<HierarchyDefine>>());
		}
		return defineCache.get(domainName);
	}

	public static HierarchyDefine getHierarchyDefine(String domainName, String hierarchyName) {
		domainName = CacheKey.normalizePackName(domainName);
		// Checks the cache first; the locked load is entered only on a miss.
		TimestampedValue<HierarchyDefine> d = getDefineMap(domainName).get(hierarchyName);

		if (d == null) {
			d = loadHierarchyDefine(domainName, hierarchyName);
			// When the domain has no such definition, retries with a null domain to reach the
			// global one; a blank domain has nothing to fall back to and yields null.
			if (d == null) {
				if (StringUtil.isNullOrBlank(domainName)) {
					return null;
				} else {
					return getHierarchyDefine(null, hierarchyName);
				}
			}
		}
		return d.getValue();
	}

	synchronized private static TimestampedValue<HierarchyDefine> loadHierarchyDefine(String domainName, String hierarchyName) {
		domainName = CacheKey.normalizePackName(domainName);
		// Re-checks under the lock so that two threads missing at once read the definition only
		// once.
		TimestampedValue<HierarchyDefine> d = getDefineMap(domainName).get(hierarchyName);
		if (d == null) {
			HierarchyDefine _d = HierarchyDefine.read(domainName, hierarchyName);
			// A definition that fails to read is not cached, so the next call tries
			// HierarchyDefine.read again.
			if (_d != null) {
				d = new TimestampedValue<HierarchyDefine>(_d, new Date());
				getDefineMap(domainName).put(hierarchyName, d);
			}
		}
		return d;
	}
	
	private static String buildCacheKey(String domainName, String hierarchyName) {
		return CacheKey.genCacheKey(domainName, hierarchyName);
	}

	private static TimestampedValue<TimestampedValue<Header>> getHeaderEntry(String cacheKey) {
		// Locks the same monitor as the put in cacheHierarchy.
		synchronized (headerCache) {
			return headerCache.get(cacheKey);
		}
	}

	/**
	 * The header is taken from the cache or built now, and every access stamps the outer entry
	 * with the current time.
	 */
	public static Header getWholeHierarchy(String domainName, String hierarchyName) {
		String cacheKey = buildCacheKey(domainName, hierarchyName);
		TimestampedValue<TimestampedValue<Header>> header = getHeaderEntry(cacheKey);

		if (header == null) {
			header = getCachedHeader(domainName, hierarchyName);
			
			if(header == null) {
				// With no domain to fall back from, the hierarchy is undefined anywhere.
				if (StringUtil.isNullOrBlank(domainName)) {
					throw new BicenterException("不存在 层次结构：" + hierarchyName+" 的定义！"); 
				}else{
					// fall back to the global definition
					domainName = null;
					header = getCachedHeader(domainName, hierarchyName);
				}
			}			
		}

		// domainName may have been reset to null above, so the timeout uses the definition that
		// produced the header.
		HierarchyDefine hierarchy = getHierarchyDefine(domainName, hierarchyName);		
		Date d = new Date();
		// Passes the inner entry, whose time is when the header was built, not when it was last
		// read.
		if (TimeoutChecker.isTimedOut(hierarchy.getCacheDurance(), header.getValue(), d)) {
			// The stale header is still returned below; the rebuild runs later on the executor
			// thread.
			executor.execute(new HierarchyRefresher(domainName, hierarchyName));
		}
		header.setTime(d);
		return header.getValue().getValue();
	}

	/**
	 * Returns the cached entry or builds and stores one; the result is null only when
	 * getHierarchyDefine finds no definition.
	 */
	private static TimestampedValue<TimestampedValue<Header>> getCachedHeader(String domainName, String hierarchyName) {
		String cacheKey = buildCacheKey(domainName, hierarchyName);
		TimestampedValue<TimestampedValue<Header>> header = getHeaderEntry(cacheKey);
		if (header == null) {
			header = cacheHierarchy(domainName,hierarchyName);
		}
		return header;
	}
	
	private static TimestampedValue<TimestampedValue<Header>> cacheHierarchy(String domainName, String hierarchyName) {
		String cacheKey = buildCacheKey(domainName, hierarchyName);
		HierarchyDefine hd = getHierarchyDefine(domainName, hierarchyName);
		TimestampedValue<TimestampedValue<Header>> header = null;
		if (hd != null) {
			// The header is built outside the lock; only the put is locked, so two concurrent
			// builds for one key both run and the later put stays.
			Header h = hd.getHierarchy();
			Date d = new Date();
			// Both times start at the same instant: the outer one marks the last access and the
			// inner one marks the build.
			header = new TimestampedValue<TimestampedValue<Header>>(new TimestampedValue<Header>(h, d), d);
			synchronized (headerCache) {
				headerCache.put(cacheKey, header);
			}
		}
		return header;
	}

	public static String getMemberName(String domainName, String hierarchyName, String memberUniqueName, IAccessController policy,
			IContext context) {
		HierarchyDefine hd = getHierarchyDefine(domainName, hierarchyName);
		if (hd != null) {
			return hd.getMemberName(memberUniqueName);
		} else {
			// Unlike getHierarchyDefine, an undefined hierarchy is an error here rather than null.
			throw new BicenterException(String.format("维度 %s 未定义！", hierarchyName));
		}
	}

	public static HeaderCell[] getHierarchy(String domainName, String hierarchyName, IAccessController policy, IContext context) {
		// -1 for both from and to returns the whole hierarchy uncropped.
		return getHierarchy(domainName, hierarchyName, -1, -1, policy, context);
	}

	/**
	 * 
	 * @param hierarchyName
	 * @param from
	 *            -1 表示 原始，否则看作作查看深度的起点
	 * @param to
	 *            -1 表示 不指定结束
	 * @param policy
	 * @param context
	 * @return
	 */
	public static HeaderCell[] getHierarchy(String domainName, String hierarchyName, int from, int to, IAccessController policy,
			IContext context) {
		HierarchyDefine hd = getHierarchyDefine(domainName, hierarchyName);
		// A URL-backed definition keeps its last load failure, which is thrown here before any
		// cached header is served.
		if (hd instanceof UrlHierarchyDefine) {
			Exception ex = ((UrlHierarchyDefine) hd).getLastError();
			if (ex != null) {
				throw new BicenterException(String.format("读取维度数据出错,维度：%s", hierarchyName), ex);
			}
		}
		Header h = getWholeHierarchy(domainName, hierarchyName);

		// Without access control, every caller gets the cropped whole hierarchy.
		if (!hd.isAccessControl()) {
			return cropHierarchy(h, from, to);
		} else {
			if (StringUtil.isNullOrBlank(getUserId(context))) {
				// 允许 用户未匹配 权限
			}
			HierarchyAccess hierarchyAccess = policy.getHierarchyAccessDef(hierarchyName, context);
			
			String[] resNames = null;
			String accessControlClass = hd.getAccessControlClass();
			// A definition-specific controller class, when set, is used instead of the general
			// user info provider.
			if (!StringUtil.isNullOrBlank(accessControlClass)) {
				IBicenter.HierarchyAccessControler dac = InterfaceManager.getHierarchyAccessController(accessControlClass);
				resNames = dac.getUserBindingMembers(getUserId(context), context);
			} else {
				resNames = InterfaceManager.getUserInfoProvider().getUserBindingMembers(getUserId(context), hierarchyName, context);
			}
			// Having no bound members means no access at all, not an empty result.
			if (resNames == null || resNames.length <= 0) {
				throw new BicenterException(String.format("该用户没有访问维度  %s 的权限！", hierarchyName));
			}
			// A first element of _ALL_ grants the whole hierarchy, and the remaining elements are
			// not looked at.
			if ("_ALL_".equals(resNames[0])) {
				return cropHierarchy(h, from, to);
			} else {
				switch (hierarchyAccess.getPolicy()) {
				case self:
					// self: returns copies of the bound cells found at each depth from 0 to
					// maxDepth-1, ignoring from and to.
					List<HeaderCell> hollowCells = new LinkedList<HeaderCell>();
					int hMaxDepth = h.getMaxDepth();
					for (int d = 0; d < hMaxDepth; d++) {
						HeaderCell[] hl = h.getDecendantCells(d, true);
						for (HeaderCell c : hl) {
							if (isUserBound(c, resNames)) {
								HeaderCell t = new HeaderCell(c);
								hollowCells.add(t);
							}
						}
					}

					HeaderCell[] ha = hollowCells.toArray(new HeaderCell[hollowCells.size()]);
					return ha;
				// descandents: with from < 0 the bound cells themselves are returned; otherwise
				// clones cut to depth to are gathered under one new Header.
				case descandents:
					hollowCells = new LinkedList<HeaderCell>();
					Header clippedH = null;
					hMaxDepth = h.getMaxDepth();
					for (int d = 0; d < hMaxDepth; d++) {
						HeaderCell[] hl = h.getDecendantCells(d, true);
						for (HeaderCell c : hl) {
							if (isUserBound(c, resNames)) {
								if (from >= 0) {
									if (clippedH == null) {
										clippedH = new Header();
									}
									HeaderCell[] tmpCellArray = new HeaderCell[] { c };
									// A bound cell above the start depth is replaced by its
									// descendants at depth from. Example: with from=2, a bound
									// cell at depth 1 contributes its depth-2 descendants.
									if (c.getDepth() < from) {
										tmpCellArray = c.getDecendantCells(from, true);
									}
									for (HeaderCell clippedC : tmpCellArray) {
										int toDeepth = h.getMaxDepth();
										if (to >= from) {
											toDeepth = to;
										}
										// The clone keeps toDeepth minus the cell's depth levels.
										// Example: to=4 and a cell at depth 2 keeps 2 levels; to <
										// from keeps down to the max depth.
										clippedH.addCell(clippedC.clone(toDeepth - clippedC.getDepth()));
									}
								} else {
									hollowCells.add(c);
								}
							}
						}
					}

					// With from >= 0 any match gives the single merged header; with no match at
					// all an empty array is returned.
					if (clippedH != null) {
						return new HeaderCell[] { clippedH };
					} else {
						ha = hollowCells.toArray(new HeaderCell[hollowCells.size()]);
						return ha;
					}
				default:
					break;

				}

				// Reached for any other policy value.
				return null;
			}
		}
	}

	private static Header[] cropHierarchy(Header h, int from, int to) {
		// from < 0 returns the header untouched. Example: from=1, to=3 takes the depth-1 cells
		// with 2 levels below each; to < from keeps every level.
		if (from >= 0) {

			int toDeepth = h.getMaxDepth();
			if (to >= from) {
				toDeepth = to;
			}
			Header clippedH = new Header();
			HeaderCell[] cells = h.getDecendantCells(from, true);
			for (HeaderCell cell : cells) {
				clippedH.addCell(cell.clone(toDeepth - from));
			}
			return new Header[] { clippedH };
		} else {
			return new Header[] { h };
		}
	}

	private static boolean isUserBound(HeaderCell c, String[] resNames) {
		// Matching compares unique member names exactly, ignoring case.
		String mn = c.getMemberUniqueName();
		for (String resName : resNames) {
			if (mn.equalsIgnoreCase(resName)) {
				return true;
			}
		}
		return false;
	}

	private static String getUserId(IContext context) {
		// The user id is the context attribute uid, cast to String.
		return (String) context.getAttribute("uid");
	}

	/**
	 * Queued by getWholeHierarchy and run on the single executor thread; it decides again at run
	 * time whether a rebuild is needed.
	 */
	private static class HierarchyRefresher implements Runnable {

		private String hierarchyName;
		private String domainName;

		public HierarchyRefresher(String domainName,String hierarchyName) {
			this.hierarchyName = hierarchyName;
			this.domainName = domainName;
		}

		@Override
		public void run() {

			HierarchyDefine hd = HierarchyManager.getHierarchyDefine(domainName, hierarchyName);
			Date d = new Date();
			TimestampedValue<TimestampedValue<Header>> header = HierarchyManager.getHeaderEntry(hierarchyName);
			if (header == null || TimeoutChecker.isTimedOut(hd.getCacheDurance(), header.getValue(), d)) {
				// cacheHierarchy replaces the whole entry, so both the access time and the build
				// time restart.
				HierarchyManager.cacheHierarchy(domainName,hierarchyName);
				LoggerAgent.info(HierarchyManager.class, String.format("update %s hierarchies!",hierarchyName));
			}
		}

	}
}
