/*
 * Answers user-information queries from domain settings, each read under a key built from the uid:
 * a display name, the full role list, a user's roles and the members a user may see in one
 * hierarchy. List values are comma-separated and go through split, so " a , b,c " gives [a, b, c].
 */
package com.dc.bicenter.interact.defimpl;

import com.dc.bicenter.frontend.report.freereport.DomainSettingManager;
import com.dc.bicenter.frontend.report.freereport.StringUtil;
import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.IContext;

/**
 * 缺省的用户信息提供者：从设置中读取
 * user.&lt;uid&gt;.name、roles、user.&lt;uid&gt;.roles、user.&lt;uid&gt;.&lt;维度&gt;.members（未设置时不受限）
 */
public class UserInfoProviderImpl implements IBicenter.UserInfoProvider {

	@Override
	public String getName(String uid, IContext ctx) {
		String name = DomainSettingManager.getSetting(null, "user." + uid + ".name");
		return StringUtil.isNullOrBlank(name) ? uid : name;
	}

	@Override
	public String[] getAllRoles(IContext ctx) {
		return split(DomainSettingManager.getSetting(null, "roles"));
	}

	@Override
	public String[] getUserRoles(String uid, IContext ctx) {
		return split(DomainSettingManager.getSetting(null, "user." + uid + ".roles"));
	}

	@Override
	public String[] getUserBindingMembers(String uid, String hierarchyName, IContext ctx) {
		String members = DomainSettingManager.getSetting(null, "user." + uid + "." + hierarchyName + ".members");
		// Only an absent setting means unrestricted; a setting that is present but blank yields an
		// empty array, that is, no members.
		return members == null ? new String[] { "_ALL_" } : split(members);
	}

	static String[] split(String list) {
		return StringUtil.isNullOrBlank(list) ? new String[0] : list.trim().split("\\s*,\\s*");
	}
}
