/*
 * Stores disclaimer rules with their ordered conditions, exceptions and schedule entries, and
 * converts between the view items used by the UI and the stored entities. Each rule row holds
 * scalar settings, while conditions and exceptions share one table told apart by an exception
 * flag. Type-specific condition payloads are saved, loaded and deleted through handlers that the
 * condition registry looks up by condition type, keyed by condition id. Child writes delete the
 * rule's existing rows and insert the given list again, using each element's list index as its
 * sort order, so any list passed replaces what was stored. Enum settings are stored as strings,
 * and null values default to ALL_MET and BOTTOM.
 */
package msh.zr.web.service;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import msh.app.lib.DisclaimerPositionType;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.entity.DisclaimerRuleConditionEntity;
import msh.zr.web.entity.DisclaimerRuleEntity;
import msh.zr.web.entity.DisclaimerRuleScheduleEntryEntity;
import msh.zr.web.repository.DisclaimerRuleConditionRepository;
import msh.zr.web.repository.DisclaimerRuleRepository;
import msh.zr.web.repository.DisclaimerRuleScheduleEntryRepository;
import msh.zr.web.views.disclaimerrules.DisclaimerRuleItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public write method is transactional, so deleting and re-inserting a rule's children
 * either commits as a whole or is rolled back together when a runtime exception escapes.
 */
@Service
@RequiredArgsConstructor
public class DisclaimerRulesService implements RuleStore<DisclaimerRuleItem> {

    private final DisclaimerRuleRepository                    ruleRepository;
    private final DisclaimerRuleConditionRepository           conditionRepository;
    private final DisclaimerRuleScheduleEntryRepository       scheduleEntryRepository;
    /**
     * Maps each condition type to a handler that saves, loads and deletes that type's extra data
     * by condition id, and can also list all handlers for bulk deletion.
     */
    private final PolicyRuleConditionRegistry                 conditionRegistry;

    // ---------------------------------------------------------------------------
    // Rules
    // ---------------------------------------------------------------------------

    public List<DisclaimerRuleItem> getRules() {
        // Rules come back in ascending sortOrder, which is the order saveRulesOrder assigns and
        // addRule extends.
        return ruleRepository.findAllByOrderBySortOrderAsc().stream()
                .map(this::toRuleItem)
                .collect(Collectors.toList());
    }

    /**
     * Empty when no rule row has the given id.
     */
    public Optional<DisclaimerRuleItem> getRule(String id) {
        return ruleRepository.findById(id).map(this::toRuleItem);
    }

    @Transactional
    public void addRule(DisclaimerRuleItem item,
                        List<PolicyRuleConditionItem> conditions,
                        List<PolicyRuleConditionItem> exceptions,
                        List<PolicyRuleScheduleEntryItem> scheduleEntries) {
        // A new rule goes after the current last one: the highest existing sortOrder plus one, so
        // orders 0, 1 and 4 give 5, and an empty table gives -1 + 1 = 0.
        int nextOrder = ruleRepository.findAll().stream()
                .mapToInt(DisclaimerRuleEntity::getSortOrder)
                .max()
                .orElse(-1) + 1;
        // The rule row is saved first, and its children then reference it through the item's own
        // id.
        ruleRepository.save(toRuleEntity(item, nextOrder));
        // Conditions and exceptions go through the same table with opposite flags, and a null or
        // empty list leaves none of that kind.
        replaceConditions(item.getId(), conditions,  false);
        replaceConditions(item.getId(), exceptions,  true);
        replaceScheduleEntries(item.getId(), scheduleEntries);
    }

    @Transactional
    public void updateRule(DisclaimerRuleItem item,
                           List<PolicyRuleConditionItem> conditions,
                           List<PolicyRuleConditionItem> exceptions,
                           List<PolicyRuleScheduleEntryItem> scheduleEntries) {
        // Only an existing row is changed, and sortOrder is not touched, so the rule keeps its
        // place in the list.
        ruleRepository.findById(item.getId()).ifPresent(e -> {
            e.setName(item.getName());
            e.setActive(item.isActive());
            e.setDescription(item.getDescription());
            e.setTemplateId(item.getTemplateId());
            // Position and match modes go through the same null defaults as on insert, so a rule
            // always stores a value for them.
            e.setPosition(positionValue(item.getPosition()));
            e.setConditionMatchMode(matchModeValue(item.getConditionMatchMode()));
            e.setExceptionMatchMode(matchModeValue(item.getExceptionMatchMode()));
            e.setAlwaysOn(item.isAlwaysOn());
            e.setTimeZone(item.getTimeZone());
            e.setNoDuplicatesEnabled(item.isNoDuplicatesEnabled());
            e.setNoDuplicatesSensitivity(item.getNoDuplicatesSensitivity());
            ruleRepository.save(e);
        });
        // Children are replaced after the rule fields, in the same order as in addRule.
        replaceConditions(item.getId(), conditions,  false);
        replaceConditions(item.getId(), exceptions,  true);
        replaceScheduleEntries(item.getId(), scheduleEntries);
    }

    @Transactional
    public void removeRule(String id) {
        // Conditions go first because removeConditions reads the condition rows to find the ids
        // whose handler data it deletes, and the rule row itself is deleted last.
        removeConditions(id, false);
        removeConditions(id, true);
        scheduleEntryRepository.deleteAllByRuleId(id);
        ruleRepository.deleteById(id);
    }

    @Transactional
    public void removeAllRules() {
        // Each rule's condition data, condition rows and schedule entries are cleared before all
        // rule rows are deleted in one call.
        ruleRepository.findAll().forEach(r -> {
            removeConditions(r.getId(), false);
            removeConditions(r.getId(), true);
            scheduleEntryRepository.deleteAllByRuleId(r.getId());
        });
        ruleRepository.deleteAll();
    }

    @Transactional
    public void updateRuleActive(String id, boolean active) {
        // An unknown id is ignored.
        ruleRepository.findById(id).ifPresent(e -> {
            e.setActive(active);
            ruleRepository.save(e);
        });
    }

    @Transactional
    public void setAllRulesActive(boolean active) {
        ruleRepository.findAll().forEach(e -> {
            e.setActive(active);
            ruleRepository.save(e);
        });
    }

    @Transactional
    public void saveRulesOrder(List<DisclaimerRuleItem> ordered) {
        // A rule's list position becomes its new sortOrder, so the list [B, A, C] stores B=0, A=1,
        // C=2. Ids with no row are skipped, and rules missing from the list keep their old
        // sortOrder.
        IntStream.range(0, ordered.size()).forEach(i ->
                ruleRepository.findById(ordered.get(i).getId()).ifPresent(e -> {
                    e.setSortOrder(i);
                    ruleRepository.save(e);
                }));
    }

    // ---------------------------------------------------------------------------
    // Conditions
    // ---------------------------------------------------------------------------

    public List<PolicyRuleConditionItem> getConditions(String ruleId) {
        return getConditions(ruleId, false);
    }

    public List<PolicyRuleConditionItem> getExceptions(String ruleId) {
        return getConditions(ruleId, true);
    }

    /**
     * The flag picks conditions (false) or exceptions (true), and each row is returned with its
     * handler data loaded.
     */
    public List<PolicyRuleConditionItem> getConditions(String ruleId, boolean exception) {
        return conditionRepository
                .findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
                .map(this::toConditionItem)
                .collect(Collectors.toList());
    }

    @Transactional
    public void replaceConditions(String ruleId,
                                  List<PolicyRuleConditionItem> conditions,
                                  boolean exception) {
        // Existing rows and their handler data are removed first, so a null or empty list simply
        // clears that kind of condition for the rule.
        removeConditions(ruleId, exception);
        if (Objects.isNull(conditions) || conditions.isEmpty()) return;
        // Index i becomes the sortOrder, so stored order matches list order. The item's own id is
        // the row id and also the key its handler data is saved under.
        IntStream.range(0, conditions.size()).forEach(i -> {
            PolicyRuleConditionItem item = conditions.get(i);
            conditionRepository.save(toConditionEntity(ruleId, item, i, exception));
            saveConditionDetails(item);
        });
    }

    private void saveConditionDetails(PolicyRuleConditionItem item) {
        // No handler is called when the item has no data, or when no handler is registered for its
        // type.
        if (Objects.isNull(item.getData())) return;
        conditionRegistry.get(item.getConditionType())
                .ifPresent(h -> h.save(item.getId(), item.getData()));
    }

    private void removeConditions(String ruleId, boolean exception) {
        // Ids are collected while the rows still exist, because the handlers delete their data by
        // condition id.
        List<String> conditionIds = conditionRepository
                .findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
                .map(DisclaimerRuleConditionEntity::getId)
                .toList();
        if (!conditionIds.isEmpty()) {
            // Every handler is given all the ids, so no per-type lookup is needed. The guard skips
            // the handler calls when the rule has no conditions of this kind.
            conditionRegistry.all().forEach(h -> h.deleteAll(conditionIds));
        }
        conditionRepository.deleteAllByRuleIdAndException(ruleId, exception);
    }

    // ---------------------------------------------------------------------------
    // Schedule entries
    // ---------------------------------------------------------------------------

    public List<PolicyRuleScheduleEntryItem> getScheduleEntries(String ruleId) {
        // Entries are returned in the sortOrder that replaceScheduleEntries assigned from list
        // positions.
        return scheduleEntryRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
                .map(this::toScheduleEntryItem)
                .collect(Collectors.toList());
    }

    @Transactional
    public void replaceScheduleEntries(String ruleId, List<PolicyRuleScheduleEntryItem> entries) {
        // Same replace pattern as conditions: a null or empty list leaves the rule with no
        // schedule entries.
        scheduleEntryRepository.deleteAllByRuleId(ruleId);
        if (Objects.isNull(entries) || entries.isEmpty()) return;
        IntStream.range(0, entries.size()).forEach(i ->
                scheduleEntryRepository.save(toScheduleEntryEntity(ruleId, entries.get(i), i)));
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private String matchModeValue(ConditionMatchMode mode) {
        // A null mode is stored as ALL_MET's value.
        return Objects.isNull(mode) ? ConditionMatchMode.ALL_MET.getValue() : mode.getValue();
    }

    private String positionValue(DisclaimerPositionType position) {
        // Stores the enum constant's name, and null becomes BOTTOM.
        return Objects.isNull(position) ? DisclaimerPositionType.BOTTOM.name() : position.name();
    }

    /**
     * Reading is lenient: only a case-insensitive match of TOP's name gives TOP, and null or any
     * other text gives BOTTOM.
     */
    private DisclaimerPositionType positionFromValue(String value) {
        if (Objects.isNull(value)) return DisclaimerPositionType.BOTTOM;
        return DisclaimerPositionType.TOP.name().equalsIgnoreCase(value)
                ? DisclaimerPositionType.TOP
                : DisclaimerPositionType.BOTTOM;
    }

    /**
     * Stored strings are turned back into enums, and the sortOrder column is not carried onto the
     * item.
     */
    private DisclaimerRuleItem toRuleItem(DisclaimerRuleEntity e) {
        return new DisclaimerRuleItem(
                e.getId(),
                e.isActive(),
                e.getName(),
                e.getDescription(),
                e.getTemplateId(),
                positionFromValue(e.getPosition()),
                ConditionMatchMode.fromValue(e.getConditionMatchMode()),
                ConditionMatchMode.fromValue(e.getExceptionMatchMode()),
                e.isAlwaysOn(),
                e.getTimeZone(),
                e.isNoDuplicatesEnabled(),
                e.getNoDuplicatesSensitivity());
    }

    /**
     * The sortOrder comes from the caller, as addRule computes it from the existing rules.
     */
    private DisclaimerRuleEntity toRuleEntity(DisclaimerRuleItem item, int sortOrder) {
        return new DisclaimerRuleEntity(
                item.getId(),
                item.isActive(),
                item.getName(),
                item.getDescription(),
                sortOrder,
                item.getTemplateId(),
                positionValue(item.getPosition()),
                matchModeValue(item.getConditionMatchMode()),
                matchModeValue(item.getExceptionMatchMode()),
                item.isAlwaysOn(),
                item.getTimeZone(),
                item.isNoDuplicatesEnabled(),
                item.getNoDuplicatesSensitivity());
    }

    private PolicyRuleConditionItem toConditionItem(DisclaimerRuleConditionEntity e) {
        // The stored type string is parsed back to the enum, and the payload is fetched from that
        // type's handler by condition id.
        PolicyRuleConditionType type = PolicyRuleConditionType.fromValue(e.getConditionType());
        PolicyRuleConditionData data = loadConditionData(type, e.getId());
        return new PolicyRuleConditionItem(e.getId(), type, data);
    }

    private PolicyRuleConditionData loadConditionData(PolicyRuleConditionType type,
                                                       String conditionId) {
        // Data is null when no handler is registered for the type.
        return conditionRegistry.get(type)
                .map(h -> h.load(conditionId))
                .orElse(null);
    }

    private DisclaimerRuleConditionEntity toConditionEntity(String ruleId,
                                                             PolicyRuleConditionItem item,
                                                             int sortOrder,
                                                             boolean exception) {
        // A condition with no type is stored with a null type column.
        return new DisclaimerRuleConditionEntity(
                item.getId(),
                ruleId,
                Objects.isNull(item.getConditionType()) ? null : item.getConditionType().getValue(),
                sortOrder,
                exception);
    }

    /**
     * Dates and times are stored as ISO-8601 text and null columns stay null. Text that does not
     * parse makes LocalDate.parse or LocalTime.parse throw DateTimeParseException.
     */
    private PolicyRuleScheduleEntryItem toScheduleEntryItem(DisclaimerRuleScheduleEntryEntity e) {
        return new PolicyRuleScheduleEntryItem(
                e.getId(),
                Optional.ofNullable(e.getDateFrom()).map(LocalDate::parse).orElse(null),
                Optional.ofNullable(e.getDateTo()).map(LocalDate::parse).orElse(null),
                e.isAllDay(),
                Optional.ofNullable(e.getTimeFrom()).map(LocalTime::parse).orElse(null),
                Optional.ofNullable(e.getTimeTo()).map(LocalTime::parse).orElse(null),
                PolicyRuleScheduleEntryItem.parsePattern(e.getPattern()),
                PolicyRuleScheduleEntryItem.parseWeekDays(e.getWeekDays()));
    }

    private DisclaimerRuleScheduleEntryEntity toScheduleEntryEntity(
            String ruleId, PolicyRuleScheduleEntryItem item, int sortOrder) {
        // LocalDate and LocalTime toString give the ISO-8601 form that toScheduleEntryItem parses
        // back. Pattern and week days are serialized by the item's own helpers.
        return new DisclaimerRuleScheduleEntryEntity(
                item.getId(),
                ruleId,
                sortOrder,
                Objects.isNull(item.getDateFrom()) ? null : item.getDateFrom().toString(),
                Objects.isNull(item.getDateTo())   ? null : item.getDateTo().toString(),
                item.isAllDay(),
                Objects.isNull(item.getTimeFrom()) ? null : item.getTimeFrom().toString(),
                Objects.isNull(item.getTimeTo())   ? null : item.getTimeTo().toString(),
                item.patternValue(),
                item.weekDaysValue());
    }
}
