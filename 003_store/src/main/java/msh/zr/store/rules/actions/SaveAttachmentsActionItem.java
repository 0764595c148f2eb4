package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.SaveAttachmentsActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a save-attachments action: each attachment is copied into {@code folder}.
 */
public record SaveAttachmentsActionItem(String folder) implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.SAVE_ATTACHMENTS, folder);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new SaveAttachmentsActionDesc(folder);
    }

}
