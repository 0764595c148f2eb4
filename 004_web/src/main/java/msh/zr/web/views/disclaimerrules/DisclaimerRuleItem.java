package msh.zr.web.views.disclaimerrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.DisclaimerPositionType;
import msh.zr.web.views.RuleItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;

/**
 * A disclaimer rule as its list and form show it (the sort order is the list position), a new one
 * with these defaults.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DisclaimerRuleItem implements RuleItem {
	private String id;
	private boolean active = true;
	private String name;
	private String description;
	private String templateId;
	private DisclaimerPositionType position = DisclaimerPositionType.BOTTOM;
	private ConditionMatchMode conditionMatchMode = ConditionMatchMode.ALL_MET;
	private ConditionMatchMode exceptionMatchMode = ConditionMatchMode.ALL_MET;
	private boolean alwaysOn = true;
	private String timeZone;
	private boolean noDuplicatesEnabled;
	private int noDuplicatesSensitivity = 90;
}
