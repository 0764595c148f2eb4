package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of an add-attachment action: attaches the stored library attachment {@code attachmentId}, or, when
 * that is blank, the file at {@code filePath}.
 */
public record AttachAddActionItem(String attachmentId, String filePath) implements PolicyRuleActionData {

    /**
     * True when the action refers to a stored library attachment. Derived, so it is kept out of the JSON
     * payload.
     */
    @JsonIgnore
    public boolean isStoredAttachment() {
        return Objects.nonNull(attachmentId) && !attachmentId.isBlank();
    }

    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.ADD_ATTACHMENT, isStoredAttachment() ? attachmentId : filePath);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new AttachAddActionDesc(attachmentId, filePath);
    }

}
