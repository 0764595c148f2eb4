package msh.zr.web.views.policyrules;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.views.RuleItem;

/** A policy rule of a group as its list and form show it; its actions are stored apart from the rule row. */
@Data
public class PolicyRuleItem implements RuleItem {
	private String id;
	private String groupId;
	private boolean active = true;
	private String name;
	private String description;
	private ConditionMatchMode conditionMatchMode = ConditionMatchMode.ALL_MET;
	private ConditionMatchMode exceptionMatchMode = ConditionMatchMode.ALL_MET;
	private boolean alwaysOn = true;
	private String timeZone;
	private boolean stopProcessing;
	@JsonIgnore
	private List<Action> actions = new ArrayList<>();

	@Override
	@JsonIgnore
	public String getTemplateId() {
		return null;
	}

	/** One action: its type and payload (equal only to itself, so a list may hold the same action twice). */
	@Getter
	@RequiredArgsConstructor
	public static class Action {
		private final PolicyRuleActionType type;
		private final PolicyRuleActionData data;
	}
}
