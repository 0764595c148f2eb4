/*
 * Holds a modify-header action's header name and new value from the payload, and passes both to
 * ModifyHeaderActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.ModifyHeaderActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a modify-header action.
 */
public record ModifyHeaderActionItem(String name, String value) implements PolicyRuleActionData {

    /**
     * Only the header name is shown, not the value; JsonIgnore keeps the label out of the payload.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.MODIFY_HEADER, name);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new ModifyHeaderActionDesc(name, value);
    }

}
