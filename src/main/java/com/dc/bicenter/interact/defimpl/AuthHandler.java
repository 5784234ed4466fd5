/*
 * The default permission check: it reads the user list configured for an action and grants access
 * to anyone listed or to everyone when "*" is listed. The request, report code and context are not
 * consulted.
 */
package com.dc.bicenter.interact.defimpl;

import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.IContext;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * 缺省的报表权限判断：设置 &lt;action&gt;.users 列出有该权限（modify补录、auditModify审核）的用户，*表示所有用户
 */
public class AuthHandler implements IBicenter.ReportAuthHandler {

	@Override
	public boolean canDo(HttpServletRequest request, String userId, String reportCode, String action, IContext ctx) {
		// The action "modify" reads the setting "modify.users". The value is split by
		// UserInfoProviderImpl.split.
		String[] users = UserInfoProviderImpl.split(DomainSettingManager.getSetting(null, action + ".users"));
		// Matching is exact on the user id. A "*" entry grants the action to every user.
		return Arrays.asList(users).contains("*") || Arrays.asList(users).contains(userId);
	}
}
