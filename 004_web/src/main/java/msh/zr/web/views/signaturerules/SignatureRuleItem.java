package msh.zr.web.views.signaturerules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.TemplatePositionType;
import msh.zr.web.views.policyrules.ConditionMatchMode;

/**
 * A signature rule as its list and form show it (the sort order is the list position); {@code positionValue} is
 * the regular expression of a REGEX position.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignatureRuleItem {
	private String id;
	private boolean active;
	private String name;
	private String description;
	private String templateId;
	private TemplatePositionType positionType;
	private String positionValue;
	private ConditionMatchMode conditionMatchMode;
	private ConditionMatchMode exceptionMatchMode;
	private boolean alwaysOn;
	private String timeZone;
}
