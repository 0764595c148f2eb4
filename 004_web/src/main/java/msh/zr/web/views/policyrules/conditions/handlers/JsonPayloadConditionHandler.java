/*
 * Base for condition handlers that store their data as one JSON string per condition id in the
 * condition-details repository. Subclasses supply only dataClass and the condition type. load,
 * save and both deleteAll methods are final and convert between the entity payload and the typed
 * item with the shared ObjectMapper.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.web.entity.PolicyRuleConditionDetailsEntity;
import msh.zr.web.repository.PolicyRuleConditionDetailsRepository;
import msh.zr.web.views.policyrules.conditions.PolicyRuleConditionHandler;

@RequiredArgsConstructor
public abstract class JsonPayloadConditionHandler<T extends PolicyRuleConditionData>
        implements PolicyRuleConditionHandler {

    protected final PolicyRuleConditionDetailsRepository repository;
    protected final ObjectMapper objectMapper;

    protected abstract Class<T> dataClass();

    @Override
    public final PolicyRuleConditionData load(String conditionId) {
        // Returns null when no row exists for the id; otherwise the payload is parsed as
        // dataClass().
        return repository.findById(conditionId)
                .map(e -> (PolicyRuleConditionData) deserialize(e.getPayload()))
                .orElse(null);
    }

    @Override
    public final void save(String conditionId, PolicyRuleConditionData data) {
        // Each row records conditionType().getValue(), which is what lets deleteAll() remove every
        // row of this handler's type.
        repository.save(new PolicyRuleConditionDetailsEntity(
                conditionId,
                conditionType().getValue(),
                serialize(data)
        ));
    }

    @Override
    public final void deleteAll(Collection<String> conditionIds) {
        // An empty collection returns before the repository is called at all.
        if (conditionIds.isEmpty()) {
            return;
        }

        repository.deleteAllByConditionIdIn(conditionIds);
    }

    @Override
    public final void deleteAll() {
        repository.deleteAllByType(conditionType().getValue());
    }

    /**
     * SneakyThrows lets Jackson's checked exceptions escape unwrapped from load and save.
     */
    @SneakyThrows
    private T deserialize(String payload) {
        return objectMapper.readValue(payload, dataClass());
    }

    @SneakyThrows
    private String serialize(PolicyRuleConditionData data) {
        return objectMapper.writeValueAsString(data);
    }
}
