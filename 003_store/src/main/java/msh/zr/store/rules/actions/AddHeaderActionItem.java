/*
 * Holds an add-header action's header name and value parsed from the payload, and hands both to
 * AddHeaderActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.AddHeaderActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of an add-header action.
 */
public record AddHeaderActionItem(String name, String value) implements PolicyRuleActionData {

    /**
     * JsonIgnore keeps this derived label out of the stored payload; a blank name shows the label
     * alone.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.ADD_HEADER, name);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new AddHeaderActionDesc(name, value);
    }

}
