/*
 * Decides whether the requesting user may edit or audit a report's supplementary data. checkRights
 * must run before canDoModify and canDoAudit: it reads locatorParams and tmpleFile from the local
 * context, asks the report auth handler for the "modify" and "auditModify" rights, and sets flags
 * by scanning rows from ModifyDataLocator.readWaitingAuditDatas. Only when the request runs inside
 * Fintelligen do those flags narrow the answers.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.fintelligen.FintelligenInterface;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ModifyDataManager {
	private HttpServletRequest request;
	IContext context;
	ModifyDataLocator locator;
	boolean modifyAllowed;
	boolean auditAllowed;
	boolean auditSettled = false;//内部判断中间变量
	boolean ownPendingAudit = false;
	boolean ownDraftPending= false;
	boolean hasPendingAudit= false;
	/**
	 * Static, so each new ModifyDataManager overwrites it for every caller of isRunInFintelligen.
	 */
	static boolean runInFintelligen = false;
	public static boolean isRunInFintelligen(){
		return runInFintelligen;
	}
	public ModifyDataManager(HttpServletRequest request, IContext context) {
		this.request = request;
		this.context = context;
		runInFintelligen = FintelligenInterface.isRunInFintelligen(request);
	}
	public void checkRights() {
		Map<String,String> args = (Map<String,String>)context.getAttribute("locatorParams",IContext.ContextScope.local);
		ReportDefine tmpleFile = (ReportDefine) context.getAttribute("tmpleFile",IContext.ContextScope.local);
		// With no editable cells in the first section, both rights are false and no locator is
		// built or queried.
		if(tmpleFile.getSections().get(0).getEditableCells().length<=0){
			modifyAllowed = false;auditAllowed = false;
			return;
		}
		locator = new ModifyDataLocator(tmpleFile.getDefFileId(),args,0,0);
		IBicenter.ReportAuthHandler auth = InterfaceManager.getReportAuthHandler();
		String reportCode = (String) context.getAttribute("tmpleFileName");
		String userId = UserDetecter.getUser((com.dc.bicenter.interact.IContext) context).getId();
		try{
			modifyAllowed = auth.canDo(request, userId, reportCode, "modify", (com.dc.bicenter.interact.IContext) context);
		}
		catch(Throwable t){
			modifyAllowed = false;
			System.out.println("can not check modify right: " + t);
		}
		try{
			auditAllowed = auth.canDo(request, userId, reportCode, "auditModify", (com.dc.bicenter.interact.IContext) context);
		}
		catch(Throwable t){
			auditAllowed = false;
			System.out.println("can not check audit modify right: " + t);
		}
		
		// Rows are newest first. A status 1 or 2 row marks auditSettled, and one by this user also
		// sets ownPendingAudit and ends the scan. A status 5 row seen before any such row sets
		// hasPendingAudit, and ownDraftPending if it is the user's own. Example: [5 by other, 1 by
		// auditor, 5 by user] gives hasPendingAudit true and ownDraftPending false.
		List datas = locator.readWaitingAuditDatas(tmpleFile);
		if(datas.size()>0){
			hasPendingAudit = false;
			for(Object data:datas){
				Object[] d = (Object[])data;
				String status = d[2].toString();
				if("1".equalsIgnoreCase(status) || "2".equalsIgnoreCase(status)){
					auditSettled = true;
					if(userId.equals(d[0])){
						ownPendingAudit = true;
						break;
					}
				}
				else if("5".equalsIgnoreCase(status)){
					if(!auditSettled)
						hasPendingAudit = true;
					if(userId.equals(d[0])){
						if(!auditSettled)
							ownDraftPending = true;
						break;
					}
				}
			}
		}
		else{
			auditSettled = true;
			ownPendingAudit = false;
			ownDraftPending= false;
			hasPendingAudit= false;
		}
	}
	
	public boolean canDoModify(){
		if(runInFintelligen){
			return modifyAllowed && !ownDraftPending;//已提交且未审批前不允许修改
		}
		return modifyAllowed;
	}
	public boolean canDoAudit(){
		if(runInFintelligen){
			return auditAllowed && hasPendingAudit;
		}
		return auditAllowed;
	}
	private IBicenter.ReportAuthHandler getAuthHandler(){
		return InterfaceManager.getReportAuthHandler();
	}
}
