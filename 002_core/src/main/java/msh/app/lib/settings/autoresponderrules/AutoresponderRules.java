package msh.app.lib.settings.autoresponderrules;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescCollection;

/**
 * All autoresponder rules in sort order.
 */
@Getter
@Setter
public class AutoresponderRules {

    private ActionDescCollection actions = new ActionDescCollection();

}
