package msh.zr.store.rules.actions;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Interface implemented by all Jackson-deserializable action-data POJOs used in policy rules.
 */
public sealed interface PolicyRuleActionData permits ModifySubjectActionItem, BlockMessageActionItem, RewriteSubjectActionItem,
        AddRecipientActionItem, RemoveRecipientActionItem, MoveAllRecipientsToBccActionItem,
        RemoveAttachmentsByNameActionItem, RemoveAttachmentsByTypeActionItem, RemoveAttachmentsBySizeActionItem,
        CompressAttachmentsActionItem, SaveAttachmentsActionItem, StripAttachmentsActionItem,
        AttachAddActionItem, NewMessageActionItem, ForwardMessageActionItem,
        AddHeaderActionItem, ModifyHeaderActionItem, RemoveHeadersActionItem, RunExecutableActionItem {

    /**
     * Returns a human-readable display name for this action data.
     */
    String getDisplayName();

    /**
     * Converts this POJO to the corresponding milter-API action descriptor.
     *
     * @return the {@link IActionDesc} for this action
     */
    IActionDesc toMilterDesc();

}
