/*
 * Holds the target of a forward-message action parsed from the payload and passes it to
 * ForwardMessageActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a forward-message action.
 */
public record ForwardMessageActionItem(String to) implements PolicyRuleActionData {

    /**
     * JsonIgnore keeps this derived label out of the payload JSON; a null or blank target shows
     * the label alone.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.FORWARD_MESSAGE, to);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new ForwardMessageActionDesc(to);
    }

}
