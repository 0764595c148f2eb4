/*
 * Holds the address that a remove-recipient action removes, parsed from the payload, and passes it
 * to RemoveRecipientActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.RemoveRecipientActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a remove-recipient action.
 */
public record RemoveRecipientActionItem(String address) implements PolicyRuleActionData {

    /**
     * JsonIgnore keeps this derived label out of the payload; a null or blank address shows the
     * label alone.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.REMOVE_RECIPIENT, address);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new RemoveRecipientActionDesc(address);
    }

}
