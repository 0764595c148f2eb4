package msh.zr.web.views.disclaimerrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.DisclaimerPositionType;
import msh.zr.web.views.policyrules.ConditionMatchMode;

/**
 * A disclaimer rule as its list and form show it (the sort order is the list position).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DisclaimerRuleItem {
	private String id;
	private boolean active;
	private String name;
	private String description;
	private String templateId;
	private DisclaimerPositionType position;
	private ConditionMatchMode conditionMatchMode;
	private ConditionMatchMode exceptionMatchMode;
	private boolean alwaysOn;
	private String timeZone;
	private boolean noDuplicatesEnabled;
	private int noDuplicatesSensitivity;
}
