/*
 * Holds the rejection reason parsed from a block-message payload and hands it to
 * BlockMessageActionDesc for the milter.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a block-message action: rejects the message with {@code reason}.
 */
public record BlockMessageActionItem(String reason) implements PolicyRuleActionData {

    /**
     * JsonIgnore keeps the label out of the stored JSON; a blank reason gives just the action
     * type's label.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.BLOCK_MESSAGE, reason);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new BlockMessageActionDesc(reason);
    }

}
