package com.dc.bicenter.frontend.report.freereport;

public interface IUserInfoProvider {

	public String getName(String primaryKey);

	public String[] getAllRoles();

	public String[] getUserRoles(String userId);

	/**
	 * 返回 该用户 在指定维度 上的权限
	 * 
	 * @param userId
	 * @param hierarchyName
	 * @return
	 */
	public String[] getUserBindingMembers(String userId, String hierarchyName);

}
