package msh.app.lib.settings.policyrules;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.settings.RuleBase;

/**
 * Runs its actions on matching messages; with {@code stopProcessing} no later policy rule runs after it.
 */
@Getter
@Setter
public class PolicyRule extends RuleBase {

    private boolean stopProcessing;
    private ActionDescCollection actions;

    public PolicyRule(String name) {
        super(name);
    }

}
