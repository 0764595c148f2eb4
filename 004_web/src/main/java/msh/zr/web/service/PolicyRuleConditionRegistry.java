package msh.zr.web.service;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.views.policyrules.conditions.PolicyRuleConditionHandler;

import org.springframework.stereotype.Component;

/**
 * The condition handlers, one per condition type, as the rule services and the condition editors look them up.
 */
@Component
public class PolicyRuleConditionRegistry {

    private final Map<PolicyRuleConditionType, PolicyRuleConditionHandler> handlers =
            new EnumMap<>(PolicyRuleConditionType.class);

    public PolicyRuleConditionRegistry(List<PolicyRuleConditionHandler> handlers) {
        handlers.forEach(handler -> this.handlers.put(handler.conditionType(), handler));
    }

    /** Empty for a null type or a type without a handler. */
    public Optional<PolicyRuleConditionHandler> get(PolicyRuleConditionType type) {
        return Objects.isNull(type) ? Optional.empty() : Optional.ofNullable(handlers.get(type));
    }

    /** Every handler, in the order of the condition types. */
    public Collection<PolicyRuleConditionHandler> all() {
        return Collections.unmodifiableCollection(handlers.values());
    }

}
