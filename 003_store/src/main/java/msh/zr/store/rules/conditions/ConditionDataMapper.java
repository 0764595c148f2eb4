package msh.zr.store.rules.conditions;

import static java.util.Map.entry;
import static msh.zr.store.rules.conditions.PolicyRuleConditionType.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * Deserializes a condition's JSON payload into the {@link PolicyRuleConditionData} of its type.
 */
@UtilityClass
public final class ConditionDataMapper {

    private static final Map<PolicyRuleConditionType, Class<? extends PolicyRuleConditionData>> TYPES = Map.ofEntries(
            entry(ATTACHMENTS_COUNT, AttachmentsCountConditionItem.class),
            entry(MESSAGE_SIZE, MessageSizeConditionItem.class),
            entry(MESSAGE_TYPE, MessageTypeConditionItem.class)
    );

    /**
     * @return null for a null (unknown) or unmapped type; a malformed payload throws
     */
    @SneakyThrows
    public PolicyRuleConditionData fromPayload(PolicyRuleConditionType type, String payload,
                                               ObjectMapper objectMapper) {
        Class<? extends PolicyRuleConditionData> clazz = Objects.isNull(type) ? null : TYPES.get(type);
        return clazz == null ? null : objectMapper.readValue(payload, clazz);
    }

}
