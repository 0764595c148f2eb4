/*
 * Stores one rule kind generically: rule rows, conditions and exceptions in one table told apart
 * by an exception flag, each condition's payload held by the handler for its type, and schedule
 * entries. Jackson converts entities, items and the row records by property name. The concrete
 * classes come from the subclass's type arguments, so a subclass only declares E, T, C and S.
 * Saving runs writeExtras, writes the rule row, then rewrites conditions, exceptions and schedule
 * entries wholesale, using list indices as sort orders.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.repository.RuleConditionRepository;
import msh.zr.web.repository.RuleScheduleRepository;
import msh.zr.web.views.RuleItem;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;

import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rules of one kind (entity E, item T) with their conditions, exceptions (entity C) and schedule entries (entity S).
 * Items and entities share property names, so the store mapper converts between them (ConditionMatchMode as its
 * stored value, other enums as their names); the child tables of every kind have the same columns.
 */
@Transactional
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class RuleServiceSupport<E, T extends RuleItem, C, S> implements RuleStore<T> {

    /**
     * The property shape a condition entity C must share, so Jackson can convert a row to C and
     * back.
     */
    record ConditionRow(String id, String ruleId, String conditionType, int sortOrder, boolean exception) {}

    /**
     * The same for schedule entities S. pattern and weekDays are held as strings and parsed by
     * PolicyRuleScheduleEntryItem.
     */
    record ScheduleRow(String id, String ruleId, int sortOrder, LocalDate dateFrom, LocalDate dateTo, boolean allDay,
                       LocalTime timeFrom, LocalTime timeTo, String pattern, String weekDays) {}

    /**
     * The repositories are typed generically; each subclass passes in its own concrete ones.
     */
    private final JpaRepository<E, String> rules;
    private final RuleConditionRepository<C> conditions;
    private final RuleScheduleRepository<S> schedule;
    private final PolicyRuleConditionRegistry registry;
    protected final ObjectMapper mapper;

    /** Sets what the mapper leaves out: columns and child rows the item holds in another form. */
    protected void writeExtras(E entity, T item) {}

    /**
     * Called after the mapper has filled the item from the entity, so a subclass can add what is
     * not matched by name.
     */
    protected void readExtras(E entity, T item) {}

    public List<T> getRules() {
        // Every rule entity must have a sortOrder property, or this sort fails.
        return rules.findAll(Sort.by("sortOrder")).stream().map(this::toItem).toList();
    }

    public Optional<T> getRule(String id) {
        return rules.findById(id).map(this::toItem);
    }

    public void addRule(T item, List<PolicyRuleConditionItem> conditions, List<PolicyRuleConditionItem> exceptions,
                        List<PolicyRuleScheduleEntryItem> scheduleEntries) {
        // One past the highest sort order, so the new rule comes last even when removals left gaps.
        int next = rules.findAll(Sort.by(Sort.Direction.DESC, "sortOrder")).stream().findFirst()
                .map(e -> mapper.<JsonNode>valueToTree(e).path("sortOrder").asInt() + 1).orElse(0);
        // E has no shared getter, so the highest order above is read through a JSON tree. Here the
        // item becomes a new E of class type(0) and sortOrder is patched in. For example, a
        // highest order of 5 gives 6, and an empty table gives 0.
        E entity = patch(mapper.convertValue(item, type(0)), Map.of("sortOrder", next));
        save(entity, item, conditions, exceptions, scheduleEntries);
    }

    /** The sort order is kept (the item has none); saveRulesOrder sets it. */
    public void updateRule(T item, List<PolicyRuleConditionItem> conditions, List<PolicyRuleConditionItem> exceptions,
                           List<PolicyRuleScheduleEntryItem> scheduleEntries) {
        // patch copies the item's properties onto the loaded entity. An unknown id changes
        // nothing, not even the child rows.
        rules.findById(item.getId()).ifPresent(e -> save(patch(e, item), item, conditions, exceptions, scheduleEntries));
    }

    private void save(E entity, T item, List<PolicyRuleConditionItem> conditions,
                      List<PolicyRuleConditionItem> exceptions, List<PolicyRuleScheduleEntryItem> scheduleEntries) {
        // writeExtras runs before rules.save, so the entity columns it sets are saved in the same
        // write.
        writeExtras(entity, item);
        rules.save(entity);
        // Child rows are keyed by the item's id, so the item must carry its id when it is added.
        replaceConditions(item.getId(), conditions, false);
        replaceConditions(item.getId(), exceptions, true);
        replaceScheduleEntries(item.getId(), scheduleEntries);
    }

    public void removeRule(String id) {
        // Empty lists delete the rows and their handler payloads without inserting any.
        replaceConditions(id, List.of(), false);
        replaceConditions(id, List.of(), true);
        schedule.deleteAllByRuleId(id);
        rules.deleteById(id);
    }

    public void removeAllRules() {
        // Going through removeRule applies subclass overrides, such as one that also deletes
        // actions.
        getRules().forEach(rule -> removeRule(rule.getId()));
    }

    public void updateRuleActive(String id, boolean active) {
        // A one-entry map changes only active and leaves every other property as stored.
        rules.findById(id).ifPresent(e -> rules.save(patch(e, Map.of("active", active))));
    }

    public void setAllRulesActive(boolean active) {
        rules.findAll().forEach(e -> rules.save(patch(e, Map.of("active", active))));
    }

    /** The list index becomes the sort order. */
    public void saveRulesOrder(List<T> ordered) {
        for (int i = 0; i < ordered.size(); i++) {
            Map<String, Integer> order = Map.of("sortOrder", i);
            // Unknown ids are skipped, and their indices are left unused.
            rules.findById(ordered.get(i).getId()).ifPresent(e -> rules.save(patch(e, order)));
        }
    }

    public List<PolicyRuleConditionItem> getConditions(String ruleId) {
        return conditionRows(ruleId, false).stream().map(this::toConditionItem).toList();
    }

    public List<PolicyRuleConditionItem> getExceptions(String ruleId) {
        return conditionRows(ruleId, true).stream().map(this::toConditionItem).toList();
    }

    /** Deletes the rule's conditions (or exceptions) with their payloads, then stores these in list order. */
    public void replaceConditions(String ruleId, List<PolicyRuleConditionItem> items, boolean exception) {
        // The ids are collected before the rows are deleted, because payloads are removed by
        // condition id.
        List<String> ids = conditionRows(ruleId, exception).stream().map(ConditionRow::id).toList();
        // Every handler gets the full id list, since the stored condition types are not consulted
        // here.
        registry.all().forEach(h -> h.deleteAll(ids));
        conditions.deleteAllByRuleIdAndException(ruleId, exception);
        for (int i = 0; i < items.size(); i++) {
            PolicyRuleConditionItem c = items.get(i);
            conditions.save(mapper.convertValue(
                    new ConditionRow(c.getId(), ruleId, c.getConditionType().getValue(), i, exception), type(2)));
            // A type without a handler stores only the row; loading it later gives null data.
            registry.get(c.getConditionType()).ifPresent(h -> h.save(c.getId(), c.getData()));
        }
    }

    public List<PolicyRuleScheduleEntryItem> getScheduleEntries(String ruleId) {
        // The stored pattern and weekDays strings are parsed back into the item's forms.
        return schedule.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
                .map(e -> mapper.convertValue(e, ScheduleRow.class))
                .map(r -> new PolicyRuleScheduleEntryItem(r.id(), r.dateFrom(), r.dateTo(), r.allDay(), r.timeFrom(),
                        r.timeTo(), PolicyRuleScheduleEntryItem.parsePattern(r.pattern()),
                        PolicyRuleScheduleEntryItem.parseWeekDays(r.weekDays())))
                .toList();
    }

    public void replaceScheduleEntries(String ruleId, List<PolicyRuleScheduleEntryItem> entries) {
        schedule.deleteAllByRuleId(ruleId);
        for (int i = 0; i < entries.size(); i++) {
            PolicyRuleScheduleEntryItem s = entries.get(i);
            // Entries are written back with their pattern and weekdays as strings, and the index
            // is the sort order.
            schedule.save(mapper.convertValue(new ScheduleRow(s.getId(), ruleId, i, s.getDateFrom(), s.getDateTo(),
                    s.isAllDay(), s.getTimeFrom(), s.getTimeTo(), s.patternValue(), s.weekDaysValue()), type(3)));
        }
    }

    private List<ConditionRow> conditionRows(String ruleId, boolean exception) {
        return conditions.findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
                .map(e -> mapper.convertValue(e, ConditionRow.class)).toList();
    }

    private PolicyRuleConditionItem toConditionItem(ConditionRow row) {
        PolicyRuleConditionType type = PolicyRuleConditionType.fromValue(row.conditionType());
        // The data is null when no handler exists for the type.
        return new PolicyRuleConditionItem(row.id(), type, registry.get(type).map(h -> h.load(row.id())).orElse(null));
    }

    private T toItem(E entity) {
        // type(1) is the item class T. The conversion fills the matching properties, and
        // readExtras adds the rest.
        T item = mapper.convertValue(entity, this.<T>type(1));
        readExtras(entity, item);
        return item;
    }

    @SneakyThrows
    private <X> X patch(X entity, Object values) {
        // updateValue copies the properties of values, either a map or an item, onto entity and
        // returns the updated object. Checked exceptions pass through unchecked.
        return mapper.updateValue(entity, values);
    }

    /** The class of type argument E, T, C or S (0 to 3) of the subclass. */
    @SuppressWarnings("unchecked")
    private <X> Class<X> type(int index) {
        // Resolves the type arguments from the runtime class, so the concrete subclass must bind
        // all four to classes. For the signature service, index 0 is SignatureRuleEntity.
        return (Class<X>) GenericTypeResolver.resolveTypeArguments(getClass(), RuleServiceSupport.class)[index];
    }

}
