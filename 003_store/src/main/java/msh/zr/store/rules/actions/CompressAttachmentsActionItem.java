package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.CompressAttachmentsActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a compress-attachments action: the attachments are replaced by one ZIP archive.
 */
public record CompressAttachmentsActionItem(String zipFileName) implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.COMPRESS_ATTACHMENTS, zipFileName);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new CompressAttachmentsActionDesc(zipFileName);
    }

}
