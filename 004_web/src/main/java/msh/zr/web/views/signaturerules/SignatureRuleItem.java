package msh.zr.web.views.signaturerules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.TemplatePositionType;
import msh.zr.web.views.RuleItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;

/**
 * A signature rule as its list and form show it (the sort order is the list position); {@code positionValue} is
 * the regular expression of a REGEX position. A new rule starts with these defaults.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignatureRuleItem implements RuleItem {
	private String id;
	private boolean active = true;
	private String name;
	private String description;
	private String templateId;
	private TemplatePositionType positionType = TemplatePositionType.BOTTOM;
	private String positionValue;
	private ConditionMatchMode conditionMatchMode = ConditionMatchMode.ALL_MET;
	private ConditionMatchMode exceptionMatchMode = ConditionMatchMode.ALL_MET;
	private boolean alwaysOn = true;
	private String timeZone;
}
