package msh.zr.store.rules.actions;

import static java.util.Map.entry;
import static msh.zr.store.rules.actions.PolicyRuleActionType.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * Factory that deserializes a JSON payload string into the appropriate
 * {@link PolicyRuleActionData} sub-type based on the given {@link PolicyRuleActionType}.
 */
@UtilityClass
public final class ActionDataMapper {

    /**
     * There is one entry per PolicyRuleActionType constant, 19 in all. A constant with no entry
     * makes fromPayload return null. A new data class must also be added to the permits list of
     * PolicyRuleActionData. Map.ofEntries throws at class initialisation if a key is listed twice.
     */
    private static final Map<PolicyRuleActionType, Class<? extends PolicyRuleActionData>> TYPES = Map.ofEntries(
            entry(BLOCK_MESSAGE, BlockMessageActionItem.class),
            entry(MODIFY_SUBJECT, ModifySubjectActionItem.class),
            entry(REWRITE_SUBJECT, RewriteSubjectActionItem.class),
            entry(ADD_RECIPIENT, AddRecipientActionItem.class),
            entry(REMOVE_RECIPIENT, RemoveRecipientActionItem.class),
            entry(MOVE_ALL_RECIPIENTS_TO_BCC, MoveAllRecipientsToBccActionItem.class),
            entry(REMOVE_ATTACHMENTS_BY_NAME, RemoveAttachmentsByNameActionItem.class),
            entry(REMOVE_ATTACHMENTS_BY_TYPE, RemoveAttachmentsByTypeActionItem.class),
            entry(REMOVE_ATTACHMENTS_BY_SIZE, RemoveAttachmentsBySizeActionItem.class),
            entry(COMPRESS_ATTACHMENTS, CompressAttachmentsActionItem.class),
            entry(SAVE_ATTACHMENTS, SaveAttachmentsActionItem.class),
            entry(STRIP_ATTACHMENTS, StripAttachmentsActionItem.class),
            entry(ADD_ATTACHMENT, AttachAddActionItem.class),
            entry(NEW_MESSAGE, NewMessageActionItem.class),
            entry(FORWARD_MESSAGE, ForwardMessageActionItem.class),
            entry(ADD_HEADER, AddHeaderActionItem.class),
            entry(MODIFY_HEADER, ModifyHeaderActionItem.class),
            entry(REMOVE_HEADERS, RemoveHeadersActionItem.class),
            entry(RUN_EXECUTABLE, RunExecutableActionItem.class)
    );

    /**
     * Deserializes the given JSON {@code payload} to the typed action data object
     * associated with the given {@code type}.
     *
     * @param type         the action type that determines which data class to use
     * @param payload      the raw JSON string from the database
     * @param objectMapper Jackson ObjectMapper used for deserialization
     * @return the deserialized action data, or {@code null} if the type is unknown or unregistered
     */
    @SneakyThrows
    public PolicyRuleActionData fromPayload(PolicyRuleActionType type, String payload,
                                            ObjectMapper objectMapper) {
        // This immutable map throws NullPointerException on a null key instead of returning null,
        // so the type must be non-null.
        Class<? extends PolicyRuleActionData> clazz = TYPES.get(type);

        if (clazz == null) {
            return null;
        }

        // Jackson's checked parse exceptions escape undeclared through @SneakyThrows. A malformed
        // payload therefore fails the caller instead of yielding null.
        return objectMapper.readValue(payload, clazz);
    }

}
