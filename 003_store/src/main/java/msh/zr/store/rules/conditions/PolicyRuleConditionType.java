package msh.zr.store.rules.conditions;

import java.util.Arrays;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Defines the supported condition types for rules.
 */
@Getter
@AllArgsConstructor
public enum PolicyRuleConditionType {

    /**
     * The first string is the stored value that fromValue matches exactly. Renaming it stops
     * existing rows from matching. The second string is display text only.
     */
    ATTACHMENTS_COUNT("attachments-count", "Attachments count"),
    MESSAGE_SIZE("message-size", "Message size"),
    MESSAGE_TYPE("message-type", "Message type");

    private final String value;
    private final String label;

    /**
     * Returns the matching condition type, or {@code null} if not matched.
     */
    public static PolicyRuleConditionType fromValue(String value) {
        // Matching is exact and case-sensitive. Null or any unmatched value yields null, which
        // ConditionDataMapper maps to no data, so a condition of an unknown type is skipped rather
        // than read as another type.
        return Arrays.stream(values())
                .filter(t -> Objects.equals(t.value, value))
                .findFirst()
                .orElse(null);
    }

}
