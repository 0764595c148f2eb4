package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.RemoveHeadersActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a remove-headers action: every header named {@code name} is removed.
 */
public record RemoveHeadersActionItem(String name) implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.REMOVE_HEADERS, name);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new RemoveHeadersActionDesc(name);
    }

}
