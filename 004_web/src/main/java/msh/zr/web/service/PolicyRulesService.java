/*
 * Adds rule groups and ordered actions to the shared rule storage. Groups are read in sortOrder
 * order, and removing a group first removes each of its rules through removeRule. When a rule is
 * saved, the base class calls writeExtras before writing the rule row. It replaces the old actions
 * with an action row and a details row per action, both under one fresh id, with the data
 * serialised to JSON. readExtras rebuilds the actions in their stored order.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.SneakyThrows;

import msh.zr.store.rules.actions.ActionDataMapper;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.entity.*;
import msh.zr.web.repository.*;
import msh.zr.web.views.policyrules.PolicyRuleGroupItem;
import msh.zr.web.views.policyrules.PolicyRuleItem;

import org.springframework.stereotype.Service;

/** Policy rule groups and their rules, with the rules' actions (a row and a JSON payload row each). */
@Service
public class PolicyRulesService extends RuleServiceSupport<PolicyRuleEntity, PolicyRuleItem, PolicyRuleConditionEntity,
        PolicyRuleScheduleEntryEntity> {

    private final PolicyRuleGroupRepository groups;
    /**
     * Action rows hold the rule id, the type value and the position; details rows are keyed by the
     * same id and hold the payload.
     */
    private final PolicyRuleActionRepository actions;
    private final PolicyRuleActionDetailsRepository details;

    public PolicyRulesService(PolicyRuleRepository rules, PolicyRuleConditionRepository conditions,
                              PolicyRuleScheduleEntryRepository schedule, PolicyRuleGroupRepository groups,
                              PolicyRuleActionRepository actions, PolicyRuleActionDetailsRepository details,
                              PolicyRuleConditionRegistry registry, ObjectMapper mapper) {
        super(rules, conditions, schedule, registry, mapper);
        this.groups = groups;
        this.actions = actions;
        this.details = details;
    }

    public List<PolicyRuleGroupItem> getGroups() {
        return groups.findAllByOrderBySortOrderAsc().stream()
                .map(e -> new PolicyRuleGroupItem(e.getId(), e.getName(), e.isActive())).toList();
    }

    /** Adds the group (last) or renames and switches it, keeping its place. */
    public void saveGroup(PolicyRuleGroupItem g) {
        // An existing group keeps its sort order; a new group gets one past the highest. For
        // example, orders 0, 1 and 4 give 5, and no groups gives 0.
        int order = groups.findById(g.getId()).map(PolicyRuleGroupEntity::getSortOrder).orElseGet(() -> groups
                .findAllByOrderBySortOrderAsc().stream().mapToInt(e -> e.getSortOrder() + 1).max().orElse(0));
        groups.save(new PolicyRuleGroupEntity(g.getId(), g.getName(), g.isActive(), order));
    }

    public void saveGroupsOrder(List<PolicyRuleGroupItem> ordered) {
        for (int i = 0; i < ordered.size(); i++) {
            int order = i;
            // Only the loaded entity's field is set, with no save call, so the change is written
            // back by the persistence context. Ids that are not found are skipped.
            groups.findById(ordered.get(i).getId()).ifPresent(e -> e.setSortOrder(order));
        }
    }

    public void removeGroup(String id) {
        // Rules go first so their actions, conditions and schedule entries are removed before the
        // group row.
        getRules(id).forEach(r -> removeRule(r.getId()));
        groups.deleteById(id);
    }

    public List<PolicyRuleItem> getRules(String groupId) {
        // Filters the full list, sorted by the global sortOrder, in memory. groupId must not be
        // null, since equals is called on it.
        return getRules().stream().filter(r -> groupId.equals(r.getGroupId())).toList();
    }

    @Override
    @SneakyThrows
    protected void writeExtras(PolicyRuleEntity entity, PolicyRuleItem item) {
        // Deleting first makes a save replace the action list rather than append to it; each list
        // index becomes the position.
        removeActions(item.getId());
        List<PolicyRuleItem.Action> list = item.getActions();
        for (int i = 0; i < list.size(); i++) {
            // Every save gives every action a new id, so action ids do not stay the same across
            // saves.
            String id = UUID.randomUUID().toString(), type = list.get(i).getType().getValue();
            actions.save(new PolicyRuleActionEntity(id, item.getId(), type, i));
            // SneakyThrows lets Jackson's checked exception from writeValueAsString leave this
            // method unchecked.
            details.save(new PolicyRuleActionDetailsEntity(id, type,
                    mapper.writeValueAsString(list.get(i).getData())));
        }
    }

    @Override
    protected void readExtras(PolicyRuleEntity entity, PolicyRuleItem item) {
        // An action is dropped when it has no details row or when its payload maps to null,
        // because each of these yields null and is filtered out.
        item.setActions(actions.findAllByRuleIdOrderBySortOrderAsc(entity.getId()).stream().map(a -> {
            PolicyRuleActionType type = PolicyRuleActionType.fromValue(a.getActionType());
            return details.findById(a.getId()).map(d -> ActionDataMapper.fromPayload(type, d.getPayload(), mapper))
                    .map(data -> new PolicyRuleItem.Action(type, data)).orElse(null);
        }).filter(Objects::nonNull).toList());
    }

    @Override
    public void removeRule(String id) {
        // The base class knows nothing of actions, so they are deleted here before the rule's
        // conditions, schedule and row go.
        removeActions(id);
        super.removeRule(id);
    }

    private void removeActions(String ruleId) {
        // The action ids are read before the action rows are deleted, because the details rows can
        // only be found through them.
        details.deleteAllByActionIdIn(actions.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
                .map(PolicyRuleActionEntity::getId).toList());
        actions.deleteAllByRuleId(ruleId);
    }

}
