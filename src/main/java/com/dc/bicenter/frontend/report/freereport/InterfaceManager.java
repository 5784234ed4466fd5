/*
 * Creates access-control helper objects by passing class names to ObjectFactory.getObject. The
 * report auth handler and the user info provider read their class names from DomainSettingManager
 * with a null first argument, and fall back to AuthHandler or UserInfoProviderImpl when the
 * setting is null or blank. The hierarchy controller uses the caller's class name directly, with
 * no default.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.defimpl.AuthHandler;
import com.dc.bicenter.interact.defimpl.UserInfoProviderImpl;
import com.dc.bicenter.util.ObjectFactory;

public class InterfaceManager {
	public static IBicenter.ReportAuthHandler getReportAuthHandler(){
		String str = DomainSettingManager.getSetting(null, "access.controller.ReportAuthHandler");
		return createReportAuthHandler(str );
	}
	public static IBicenter.UserInfoProvider getUserInfoProvider(){
		String str = DomainSettingManager.getSetting(null, "access.controller.userInfoProvider");
		return createUserInfoProvider(str);
	}
	public static IBicenter.HierarchyAccessControler getHierarchyAccessController(String className){
		return (IBicenter.HierarchyAccessControler)ObjectFactory.getObject(className);
	}
	
	private static IBicenter.ReportAuthHandler createReportAuthHandler( String className){
		
		return (IBicenter.ReportAuthHandler) ObjectFactory.getObject(resolveClassName(className, AuthHandler.class));
	}
	
	private static IBicenter.UserInfoProvider createUserInfoProvider( String className){		
		return (IBicenter.UserInfoProvider) ObjectFactory.getObject(resolveClassName(className, UserInfoProviderImpl.class));
	}
	
	/**
	 * A whitespace-only setting counts as absent, so "  " yields the default class's canonical
	 * name; any other value is returned untrimmed.
	 */
	private static String resolveClassName(String classInDefine, Class defaultClass){
		String result = defaultClass.getCanonicalName();
		if(classInDefine !=null && classInDefine.trim().length()>0) {
			result =classInDefine;
		}
		return result;
	}
}
