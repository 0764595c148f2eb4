/*
 * Lists the action kinds a policy rule can carry, each with a stored string value and a display
 * label. fromValue maps stored text back to a constant by an exact, case-sensitive match on value.
 * It never returns null.
 */
package msh.zr.store.rules.actions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Defines the supported action types for policy rules.
 */
@Getter
@AllArgsConstructor
public enum PolicyRuleActionType {

    BLOCK_MESSAGE("block-message", "Block message"),
    NEW_MESSAGE("new-message", "New message"),
    FORWARD_MESSAGE("forward-message", "Forward message"),
    MODIFY_SUBJECT("modify-subject", "Modify subject"),
    REWRITE_SUBJECT("rewrite-subject", "Rewrite subject"),
    ADD_RECIPIENT("add-recipient", "Add recipient"),
    REMOVE_RECIPIENT("remove-recipient", "Remove recipient"),
    MOVE_ALL_RECIPIENTS_TO_BCC("move-all-recipients-to-bcc", "Move all recipients to BCC"),
    ADD_ATTACHMENT("add-attachment", "Add attachment"),
    SAVE_ATTACHMENTS("save-attachments", "Save attachments"),
    STRIP_ATTACHMENTS("strip-attachments", "Strip attachments"),
    COMPRESS_ATTACHMENTS("compress-attachments", "Compress attachments"),
    REMOVE_ATTACHMENTS_BY_NAME("remove-attachments-by-name", "Remove attachments by name"),
    REMOVE_ATTACHMENTS_BY_TYPE("remove-attachments-by-type", "Remove attachments by type"),
    REMOVE_ATTACHMENTS_BY_SIZE("remove-attachments-by-size", "Remove attachments by size"),
    ADD_HEADER("add-header", "Add header"),
    MODIFY_HEADER("modify-header", "Modify header"),
    REMOVE_HEADERS("remove-headers", "Remove headers"),
    RUN_EXECUTABLE("run-executable", "Run executable");

    /**
     * fromValue matches against value, while label is display text. Lombok generates getValue and
     * getLabel.
     */
    private final String value;
    private final String label;

    /**
     * Returns the matching action type, or {@code MODIFY_SUBJECT} if not matched.
     */
    public static PolicyRuleActionType fromValue(String value) {
        // Every value is distinct, so at most one constant matches. "block-message" yields
        // BLOCK_MESSAGE, while null or unmatched text such as "Block-Message" yields
        // MODIFY_SUBJECT.
        return Optional.ofNullable(value)
                .flatMap(v -> Arrays.stream(values()).filter(t -> Objects.equals(t.value, v)).findFirst())
                .orElse(MODIFY_SUBJECT);
    }

}
