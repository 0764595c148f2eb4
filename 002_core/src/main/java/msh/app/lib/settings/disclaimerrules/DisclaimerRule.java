package msh.app.lib.settings.disclaimerrules;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.RuleBase;

/**
 * Inserts a template as a disclaimer at the top or bottom of the body. With no-duplicates on, a message that already
 * holds {@code noDuplicatesSensitivity} percent of the disclaimer's words is left alone.
 */
@Getter
@Setter
public class DisclaimerRule extends RuleBase {

    private TemplateReqDesc template;
    private DisclaimerPositionType position;
    private boolean noDuplicatesEnabled;
    private int noDuplicatesSensitivity;

    public DisclaimerRule(String name) {
        super(name);
    }

}
