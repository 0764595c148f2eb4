/*
 * A signature rule whose template and position have no separate setters and are only set together,
 * as a pair, through setTemplate.
 */
package msh.app.lib.settings.signaturerules;

import lombok.Getter;

import msh.app.lib.TemplatePosition;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.RuleBase;

/**
 * Inserts a template as a signature at a position.
 */
@Getter
public class SignatureRule extends RuleBase {

    private TemplateReqDesc template;
    private TemplatePosition position;

    public SignatureRule(String name) {
        super(name);
    }

    /**
     * Replaces both values at once; neither argument is checked.
     */
    public void setTemplate(TemplateReqDesc template, TemplatePosition position) {
        this.template = template;
        this.position = position;
    }

}
