/*
 * The payload carries no fields, so it maps to a record without components and a descriptor
 * without arguments.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a move-all-recipients-to-bcc action; it has no settings.
 */
public record MoveAllRecipientsToBccActionItem() implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        // Passing null as the key makes ActionDisplayNames return the action type's label with no
        // ": " suffix, since there is no setting to show.
        return ActionDisplayNames.of(PolicyRuleActionType.MOVE_ALL_RECIPIENTS_TO_BCC, null);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new MoveAllRecipientsToBccActionDesc();
    }

}
