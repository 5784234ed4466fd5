/*
 * Groups the callback interfaces for report permission checks, user and role data, and hierarchy
 * member binding. Every method receives the caller's context.
 */
package com.dc.bicenter.interact;

import javax.servlet.http.HttpServletRequest;

public interface IBicenter {
	public interface ReportAuthHandler {
		/**
		 * AuthHandler is the default implementation; its actions include modify and auditModify.
		 */
		public boolean canDo(HttpServletRequest request, String userId, String reportCode, String action, IContext ctx);
	}

	public interface UserInfoProvider {
		public String getName(String uid, IContext ctx);

		public String[] getAllRoles(IContext ctx);

		public String[] getUserRoles(String uid, IContext ctx);

		/** 第一个元素为"_ALL_"时表示不受限 */
		public String[] getUserBindingMembers(String uid, String hierarchyName, IContext ctx);
	}

	public interface HierarchyAccessControler {
		public String[] getUserBindingMembers(String userId, IContext ctx);
	}
}
