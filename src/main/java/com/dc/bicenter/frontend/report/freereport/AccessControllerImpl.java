/*
 * Decides whether the current user may use a report. It loads a named access rule for the
 * template, scores each of the rule's level and member conditions against the user's bound
 * hierarchy members or roles, and then combines the scores. User data comes only through the
 * provider passed to setUserInfoProvider, which must be set before hasRight or getAllRoles run.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.IContext;
import com.dc.bicenter.util.Triple;

import java.util.HashMap;

public class AccessControllerImpl implements IAccessController {
	private IBicenter.UserInfoProvider userInfoProvider = null;
	
	@Override
	public void setUserInfoProvider(IBicenter.UserInfoProvider uiProvider) {
		this.userInfoProvider = uiProvider;
	}

	@Override
	public HierarchyAccess getHierarchyAccessDef(String hierName, IContext context) {
		HierarchyAccess hierAccess = new HierarchyAccess();
		hierAccess.setPolicy(HierarchyAccess.Policy.descandents);
		if (hierName.equalsIgnoreCase("region")) {
			hierAccess.addBindingMembers("USA");
		}
		return hierAccess;
	}

	@Override
	public boolean hasRight(String tmpleName, String ruleName, IContext context) {
		// A missing rule file yields null, so a template without this rule grants no right.
		final AccessRule rule = AccessRuleManager.getAccessRule(tmpleName, ruleName);
		if (rule == null) {
			return false;
		}
		final String uid = getUserId(context);
		// Results of both condition kinds share this map keyed by condition id, so a member
		// condition with the same id as a level condition replaces its result.
		HashMap<String, Boolean> relResults = new HashMap<String, Boolean>();
		if (rule != null) {
			// Level conditions look up hierarchy definitions under the package name of the
			// ReportDefine stored as tmpleFile.
			final ReportDefine define = (ReportDefine)context.getAttribute("tmpleFile");
			for (final String conditionId : rule.getHierLevelConditions().keySet()) {
				final Triple<String, AccessRule.HierarchyLevelOp, String> triple = rule.getHierLevelConditions().get(conditionId);
				final String[] values = getUserBindingMembers(uid, triple.getE1(), context);
				// A user with no bound members in the condition's hierarchy fails the condition
				// without it being evaluated.
				if (values.length > 0) {
					final boolean result = matchLevelCondition(define.getPackageName(), triple, values);
					relResults.put(conditionId, result);
				} else {
					relResults.put(conditionId, false);
				}
			}
			for (final String conditionId : rule.getHierMemberConditions().keySet()) {
				final Triple<String, AccessRule.HierarchyMemberOp, String> triple = rule.getHierMemberConditions().get(conditionId);
				String[] values = null;
				// The name role, in any case, makes the condition compare the user's roles instead
				// of bound members.
				if ("role".equalsIgnoreCase(triple.getE1())) {
					values = getUserRoles(uid, context);
				} else {
					values = getUserBindingMembers(uid, triple.getE1(), context);
				}
				
				if (values.length > 0) {
					final boolean result = matchMemberCondition(triple, values);
					relResults.put(conditionId, result);
				} else {
					relResults.put(conditionId, false);
				}
			}
		}
		// With results c1 true and c2 false, all gives false, acceptIfAnyone true, and
		// refuseIfAnyone and none false. With no conditions, all and none give true while
		// acceptIfAnyone gives false. The customer policy reaches default and throws.
		boolean result = false;
		switch (rule.getcPolicy()) {
		case all:
			result = true;
			for (final Boolean r: relResults.values()) {
				if (!r) {
					result = false;
					break;
				}
			}
			break;
		case acceptIfAnyone:
			for (final Boolean r: relResults.values()) {
				if (r) {
					result = true;
					break;
				}
			}
			break;
		case refuseIfAnyone:
		case none:
			result = true;
			for (final Boolean r: relResults.values()) {
				if (r) {
					result = false;
					break;
				}
			}
			break;
		default:
			throw new BicenterException("未实现该操作符！");
		}
		// A deny rule inverts the combined result, so the all example above becomes true.
		return (rule.getPolicy() == AccessRule.Policy.allow)? result: !result;
	}
	
	private boolean matchMemberCondition(Triple<String, AccessRule.HierarchyMemberOp, String> triple, String[] values) {
		boolean result = false;
		// Patterns are split on commas without trimming. Example: values admin,user with E3
		// Admin,guest gives true for includeBy and false for excludeBy.
		String[] patterns = triple.getE3().split(",");
		switch (triple.getE2()) {
		case includeBy:
			for (final String value: values) {
				for (final String pattern: patterns) {
					if (value.equalsIgnoreCase(pattern)) {
						result = true;
						break;
					}
				}
			}
			break;
		case excludeBy:
			result = true;
			for (final String value: values) {
				for (final String pattern: patterns) {
					if (value.equalsIgnoreCase(pattern)) {
						result = false;
						break;
					}
				}
			}
			break;
		default:
			throw new BicenterException("未实现该操作符！");
		}
		return result;
	}

	/**
	 * 满足条件(维度层次)返回true，否则返回false
	 * @param packageName
	 * @param triple
	 * @param values
	 * @return
	 */
	private boolean matchLevelCondition(String packageName, Triple<String, AccessRule.HierarchyLevelOp, String> triple, String[] values) {
		boolean result = false;
		final HierarchyDefine define = HierarchyManager.getHierarchyDefine(packageName, triple.getE1());
		if (define == null) {
			throw new BicenterException(String.format("维度 %s 不存在！", triple.getE1()));
		}
		// E3 is a level name turned into a depth. Only the sign of compareLevel matters, and one
		// bound member that matches is enough.
		switch (triple.getE2()) {
		case higher:
			for (final String value: values) {
				final int levelDepth = define.getLevelDepth(triple.getE3());
				if (define.compareLevel(value, levelDepth) > 0) {
					result = true;
					break;
				}
			}
			break;
		case lower:
			for (final String value: values) {
				final int levelDepth = define.getLevelDepth(triple.getE3());
				if (define.compareLevel(value, levelDepth) < 0) {
					result = true;
					break;
				}
			}
			break;
		case equote:
			for (final String value: values) {
				final int levelDepth = define.getLevelDepth(triple.getE3());
				if (define.compareLevel(value, levelDepth) == 0) {
					result = true;
					break;
				}
			}
			break;
		default:
			throw new BicenterException("未实现该操作符！");
		}
		return result;
	}
	
	@Override
	public String[] getAllRoles(IContext context) {
		return this.userInfoProvider.getAllRoles(context);
	}

	/**
	 * These protected lookups, with the user id taken from the uid attribute, are where a subclass
	 * can change the source of user data.
	 */
	protected String getUserId(IContext context) {
		return (String)context.getAttribute("uid");
	}
	
	protected String[] getUserRoles(String uid, IContext context) {
		return this.userInfoProvider.getUserRoles(uid, context);
	}
	
	protected String[] getUserBindingMembers(String uid, String dimension, IContext context) {
		return this.userInfoProvider.getUserBindingMembers(uid, dimension, context);
	}
}
