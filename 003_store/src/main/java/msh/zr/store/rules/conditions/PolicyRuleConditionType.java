package msh.zr.store.rules.conditions;

import java.util.Arrays;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The condition types; the first string is the stored value (renaming it orphans rows), the second the label.
 */
@Getter
@AllArgsConstructor
public enum PolicyRuleConditionType {

    ATTACHMENTS_COUNT("attachments-count", "Attachments count"),
    MESSAGE_SIZE("message-size", "Message size"),
    MESSAGE_TYPE("message-type", "Message type");

    private final String value;
    private final String label;

    /** The type of that exact stored value, or null, so an unknown condition is skipped. */
    public static PolicyRuleConditionType fromValue(String value) {
        return Arrays.stream(values())
                .filter(t -> Objects.equals(t.value, value))
                .findFirst()
                .orElse(null);
    }

}
