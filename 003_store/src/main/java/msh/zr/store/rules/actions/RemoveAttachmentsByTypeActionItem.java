package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.RemoveAttachmentsByTypeActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a remove-attachments-by-type action: {@code contentType} is a MIME type or a prefix such as
 * {@code image/}.
 */
public record RemoveAttachmentsByTypeActionItem(String contentType) implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_TYPE, contentType);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new RemoveAttachmentsByTypeActionDesc(contentType);
    }

}
