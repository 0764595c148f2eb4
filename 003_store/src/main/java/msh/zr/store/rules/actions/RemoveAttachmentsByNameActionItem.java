package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.RemoveAttachmentsByNameActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a remove-attachments-by-name action: {@code pattern} is a case-insensitive file-name wildcard such
 * as {@code *.exe}.
 */
public record RemoveAttachmentsByNameActionItem(String pattern) implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_NAME, pattern);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new RemoveAttachmentsByNameActionDesc(pattern);
    }

}
