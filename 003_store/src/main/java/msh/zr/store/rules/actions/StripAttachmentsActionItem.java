/*
 * The payload carries no fields, so it maps to a record without components and a descriptor
 * without arguments.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.StripAttachmentsActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a strip-attachments action; it has no settings.
 */
public record StripAttachmentsActionItem() implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        // A null key makes ActionDisplayNames return the action type's label alone, since this
        // action has nothing else to show.
        return ActionDisplayNames.of(PolicyRuleActionType.STRIP_ATTACHMENTS, null);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new StripAttachmentsActionDesc();
    }

}
