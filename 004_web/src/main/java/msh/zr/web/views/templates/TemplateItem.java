package msh.zr.web.views.templates;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A template as the rule screens pick it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateItem {
	private String id;
	private String name;
}
