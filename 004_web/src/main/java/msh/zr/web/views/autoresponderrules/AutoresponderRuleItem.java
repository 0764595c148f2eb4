package msh.zr.web.views.autoresponderrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An autoresponder rule as listed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AutoresponderRuleItem {
	private String id;
	private boolean active;
	private String name;
	private String description;
	private String templateId;
}
