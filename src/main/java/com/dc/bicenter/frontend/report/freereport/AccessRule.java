/*
 * Holds one access rule parsed from JSON: an allow or deny policy, a policy for combining
 * condition results, and two maps of conditions keyed by id, one for hierarchy levels and one for
 * member names. readFromJson builds a filled instance. AccessControllerImpl.hasRight evaluates the
 * maps, and getDescription renders the same data as HTML for display.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.JsonUtil;
import com.dc.bicenter.util.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

public class AccessRule implements Serializable {
	private static final long serialVersionUID = 4646919577531160199L;

	public enum Policy {
		deny,
		allow
	}
	
	public enum ConditionPolicy {
		all,
		acceptIfAnyone,
		refuseIfAnyone,
		none,
		customer
	}
	
	public enum HierarchyLevelOp {
		higher,
		lower,
		equote
	}
	
	public enum HierarchyMemberOp {
		includeBy,
		excludeBy
	}
	
	/**
	 * loadFromJson rejects a missing policy and overwrites this value, so the allow default only
	 * survives on instances built without it.
	 */
	private Policy policy = Policy.allow; 
	private ConditionPolicy conditionPolicy;
	private String customerPolicyExpr;
	/**
	 * Each triple holds the hierarchy name, the operator and the vals string; for member
	 * conditions vals is a comma-separated list.
	 */
	private HashMap<String, Triple<String, HierarchyLevelOp, String>> hierLevelConditions = new HashMap<String, Triple<String, HierarchyLevelOp, String>>();
	private HashMap<String, Triple<String, HierarchyMemberOp, String>> hierMemberConditions = new HashMap<String, Triple<String, HierarchyMemberOp, String>>();
	
	public static AccessRule readFromJson(String text) throws JSONException {
		AccessRule instance = new AccessRule();
		instance.loadFromJson(text);
		return instance;
	}
	
	public HashMap<String, Triple<String, HierarchyLevelOp, String>> getHierLevelConditions() {
		return hierLevelConditions;
	}

	public void setHierLevelConditions(HashMap<String, Triple<String, HierarchyLevelOp, String>> hierConditions) {
		this.hierLevelConditions = hierConditions;
	}

	public HashMap<String, Triple<String, HierarchyMemberOp, String>> getHierMemberConditions() {
		return hierMemberConditions;
	}

	public void setHierMemberConditions(HashMap<String, Triple<String, HierarchyMemberOp, String>> hierMemberConditions) {
		this.hierMemberConditions = hierMemberConditions;
	}
	
	public String getCustomerPolicyExpr() {
		return customerPolicyExpr;
	}
	
	public Policy getPolicy() {
		return policy;
	}

	/**
	 * Stays null unless the rule was loaded through readFromJson, which defaults it to all.
	 */
	public ConditionPolicy getcPolicy() {
		return conditionPolicy;
	}
	
	/**
	 * 解析规则定义Json:
	 * {policy: allow|deny, rel: all|acceptIfAnyone|refuseIfAnyone|none|customer, relExpr: ..., conditions:[{id, hier, vals, op, type: level|member}, ...]}
	 */
	private void loadFromJson(String text) throws JSONException {
		JSONObject jsonObject = new JSONObject(text);
		// valueOf matches enum names case-sensitively and throws IllegalArgumentException for an
		// unknown policy, rel or op name.
		final String policyName = JsonUtil.readString(jsonObject, "policy", null);
		if (policyName == null) {
			throw new BicenterException("存取规则策略定义错误！");
		}
		this.policy = Policy.valueOf(Policy.class, policyName);
		final String relName = JsonUtil.readString(jsonObject, "rel", "all");
		this.conditionPolicy = ConditionPolicy.valueOf(ConditionPolicy.class, relName);
		// relExpr is read only for the customer policy; otherwise customerPolicyExpr stays null.
		if (this.conditionPolicy == ConditionPolicy.customer) {
			this.customerPolicyExpr = JsonUtil.readString(jsonObject, "relExpr");
		}
		
		// getJSONArray throws JSONException when conditions is absent, so a rule without
		// conditions still needs an empty array.
		final JSONArray conditionArray = jsonObject.getJSONArray("conditions");
		for (int i=0; i<conditionArray.length(); i++) {
			final JSONObject conditionObj = conditionArray.getJSONObject(i);
			final String id = JsonUtil.readString(conditionObj, "id");
			final String hierName = JsonUtil.readString(conditionObj, "hier");
			// A missing vals becomes an empty string, which split on commas gives one empty
			// pattern.
			final String conditionVal = JsonUtil.readString(conditionObj, "vals", "");
			final String op = JsonUtil.readString(conditionObj, "op");
			final String type = JsonUtil.readString(conditionObj, "type");
			// type is matched ignoring case. A repeated id within one kind replaces the earlier
			// condition, while the same id in both kinds is kept in both maps.
			if ("level".equalsIgnoreCase(type)) {
				Triple<String, HierarchyLevelOp, String> triple = new Triple<String, HierarchyLevelOp, String>(hierName, HierarchyLevelOp.valueOf(HierarchyLevelOp.class, op), conditionVal);	
				this.hierLevelConditions.put(id, triple);
			} else if ("member".equalsIgnoreCase(type)) {
				Triple<String, HierarchyMemberOp, String> triple = new Triple<String, HierarchyMemberOp, String>(hierName, HierarchyMemberOp.valueOf(HierarchyMemberOp.class, op), conditionVal);
				this.hierMemberConditions.put(id, triple);
			} else {
				throw new BicenterException("无法识别的条件表达式！");
			}
		}
	}

	/**
	 * Only text/html produces output; any other content type returns an empty string. HashMap
	 * iteration means the condition lines need not follow the order of the JSON array.
	 */
	public String getDescription(String contentType) {
		StringBuilder sb = new StringBuilder();
		if ("text/html".equalsIgnoreCase(contentType)) {
			// A rule with no conditions of either kind gets a single line naming the policy and
			// all users.
			if ((hierLevelConditions.size() <=0) && (hierMemberConditions.size() <= 0)) {
				sb.append(String.format("<span style='font-weight:600;'>%s</span>所有用户访问<br/><br/>", this.getPolicyText()));
			} else {
				sb.append(String.format("<span style='font-weight:600;'>%s</span>符合下列规则的用户访问：<br/><br/>", this.getPolicyText()));
				sb.append(String.format("<p>%s<p/>", this.getConditionPolicyText()));
				for (final String conditionId: hierLevelConditions.keySet()) {
					Triple<String, HierarchyLevelOp, String> triple = hierLevelConditions.get(conditionId);
					// Condition ids are printed only under the customer policy, the one case where
					// the header shows the relExpr expression that can refer to them.
					if (this.conditionPolicy == ConditionPolicy.customer) {
						sb.append(String.format("<span style='margin-left:2em;width:20em;margin-right:2em;'>%s:</span>", conditionId));
					}
					sb.append(String.format("<span style='margin-left:2em;width:10em;'>%s的层次</span> <span style='margin-left:1em;width:10em;'>%s</span> <span style='margin-left:1em;width:10em;'>%s</span> <br/>", triple.getE1(), getLevelOpText(triple.getE2()), triple.getE3()));
				}
				for (final String conditionId: hierMemberConditions.keySet()) {
					Triple<String, HierarchyMemberOp, String> triple = hierMemberConditions.get(conditionId);
					if (this.conditionPolicy == ConditionPolicy.customer) {
						sb.append(String.format("<span style='margin-left:2em;width:20em;margin-right:2em;'>%s:</span>", conditionId));
					}
					sb.append(String.format("<span style='margin-left:2em;width:10em;'>%s</span> <span style='margin-left:1em;width:10em;'>%s</span> <span style='margin-left:1em;width:10em;'>%s</span> <br/>", triple.getE1(), getMemberOpText(triple.getE2()), triple.getE3()));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Maps the policy to the label shown at the start of the description; the other text helpers
	 * do the same for the condition policy and the operators.
	 */
	private String getPolicyText() {
		String policyText = null;
		switch (this.policy) {
		case allow:
			policyText = "允许";
			break;
		case deny:
			policyText = "不允许";
			break;
		}
		return policyText;
	}
	
	private String getConditionPolicyText() {
		String policyText = null;
		switch (this.conditionPolicy) {
		case all:
			policyText = "满足下列所有条件";
			break;
		case none:
			policyText = "下列条件都不满足";
			break;
		case acceptIfAnyone:
			policyText = "满足下列任一条件";
			break;
		case refuseIfAnyone:
			policyText = "不满足下列任一条件";
			break;
		case customer:
			policyText = String.format("下列条件满足表达式： %s", this.customerPolicyExpr);
			break;
		}
		return policyText;		
	}
	
	private String getLevelOpText(HierarchyLevelOp op) {
		String opText = null;
		switch (op) {
		case equote:
			opText = "等于";
			break;
		case higher:
			opText = "高于";
			break;
		case lower:
			opText = "低于";
			break;
		}
		return opText;
	}
	
	private String getMemberOpText(HierarchyMemberOp op) {
		String opText = null;
		switch (op) {
		case includeBy:
			opText = "属于";
			break;
		case excludeBy:
			opText = "不属于";
			break;
		}
		return opText;
	}
}
