/*
 * Holds the address that an add-recipient action adds, parsed from the payload, and passes it on
 * to AddRecipientActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.AddRecipientActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of an add-recipient action.
 */
public record AddRecipientActionItem(String address) implements PolicyRuleActionData {

    /**
     * JsonIgnore keeps this derived label out of the payload; a null or blank address shows the
     * label alone.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.ADD_RECIPIENT, address);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new AddRecipientActionDesc(address);
    }

}
