/*
 * Adds one autoreply action description to the common rule fields; the rule's name is fixed at
 * construction.
 */
package msh.app.lib.settings.autoresponderrules;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.settings.RuleBase;

/**
 * Sends an automatic reply to matching messages.
 */
@Getter
@Setter
public class AutoresponderRule extends RuleBase {

    private AutoreplyMessageActionDesc autoreplyMessageAction;

    public AutoresponderRule(String name) {
        super(name);
    }

}
