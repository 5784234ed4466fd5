/*
 * Access-control contract used by HierarchyManager, whose getHierarchyAccessDef supplies the self
 * or descandents policy that filters a user's hierarchy members.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.IContext;

public interface IAccessController {
	public void setUserInfoProvider(IBicenter.UserInfoProvider InfoProvider);

	public String[] getAllRoles(IContext context);

	public HierarchyAccess getHierarchyAccessDef(String hierarchyName, IContext context);

	public boolean hasRight(String tmpleName, String ruleName, IContext context);
}
