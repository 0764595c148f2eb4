package msh.zr.store.rules.conditions;

import static java.util.Map.entry;
import static msh.zr.store.rules.conditions.PolicyRuleConditionType.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * Factory that deserializes a JSON payload string into the appropriate
 * {@link PolicyRuleConditionData} sub-type based on the given {@link PolicyRuleConditionType}.
 */
@UtilityClass
public final class ConditionDataMapper {

    /**
     * There is one entry per PolicyRuleConditionType constant. A constant with no entry makes
     * fromPayload return null. Map.ofEntries throws at class initialisation if a key is listed twice.
     */
    private static final Map<PolicyRuleConditionType, Class<? extends PolicyRuleConditionData>> TYPES = Map.ofEntries(
            entry(ATTACHMENTS_COUNT, AttachmentsCountConditionItem.class),
            entry(MESSAGE_SIZE, MessageSizeConditionItem.class),
            entry(MESSAGE_TYPE, MessageTypeConditionItem.class)
    );

    /**
     * Deserializes the given JSON {@code payload} to the typed condition data object
     * associated with the given {@code type}.
     *
     * @param type         the condition type that determines which data class to use, may be null
     * @param payload      the raw JSON string from the database
     * @param objectMapper Jackson ObjectMapper used for deserialization
     * @return the deserialized condition data, or {@code null} if the type is null, unknown or unregistered
     */
    @SneakyThrows
    public PolicyRuleConditionData fromPayload(PolicyRuleConditionType type, String payload,
                                               ObjectMapper objectMapper) {
        // fromValue gives null for an unknown stored type. The immutable map would throw on a
        // null key, so null is answered here and the caller skips the row.
        if (Objects.isNull(type)) {
            return null;
        }

        Class<? extends PolicyRuleConditionData> clazz = TYPES.get(type);

        if (clazz == null) {
            return null;
        }

        // Jackson's checked parse exceptions escape undeclared through @SneakyThrows. A malformed
        // payload therefore fails the caller instead of yielding null.
        return objectMapper.readValue(payload, clazz);
    }

}
