package msh.app.lib.settings.disclaimerrules;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescCollection;

/**
 * All disclaimer rules in sort order.
 */
@Getter
@Setter
public class DisclaimerRules {

    private ActionDescCollection actions = new ActionDescCollection();

}
