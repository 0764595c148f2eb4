package msh.app.lib.settings.signaturerules;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescCollection;

/**
 * All signature rules in sort order.
 */
@Getter
@Setter
public class SignatureRules {

    private ActionDescCollection actions = new ActionDescCollection();

}
