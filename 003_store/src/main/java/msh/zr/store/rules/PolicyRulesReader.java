/*
 * Builds the policy rule tree: groups from policy_rule_groups, each filled with its rules from
 * policy_rules. Each rule is then completed with conditions, exceptions, schedule and actions from
 * the shared readers. read walks the groups in sort order and runs one rule query per group id, so
 * the number of queries grows with the number of groups and rules. Both row readers copy their
 * columns into records and close the connection before returning. A SQL error in either reader is
 * logged and gives a shorter or empty list rather than an exception, so a failed rule query leaves
 * its group empty.
 */
package msh.zr.store.rules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.policyrules.PolicyRule;
import msh.app.lib.settings.policyrules.PolicyRuleGroup;
import msh.app.lib.settings.policyrules.PolicyRules;

/**
 * Reads the policy rule groups and their rules.
 */
@Slf4j
@RequiredArgsConstructor
public class PolicyRulesReader {

    /**
     * Same condition table for conditions and exceptions; the flag passed to conditionsReader
     * picks which.
     */
    static final String CONDITIONS_TABLE = "policy_rule_conditions";
    static final String SCHEDULE_TABLE = "policy_rule_schedule_entries";

    private final DataSource dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleActionsReader actionsReader;
    private final RuleSchedulerReader schedulerReader;

    /** All groups in sort order, each with its rules in sort order; inactive ones too (the engine checks). */
    public PolicyRules read() {
        PolicyRules policyRules = new PolicyRules();
        // Group rows are collected (connection closed) before the rules are read.
        readGroupRows().forEach(g -> {
            // The group's rule list starts empty and is filled in rule sort order on the next
            // line.
            PolicyRuleGroup group = new PolicyRuleGroup(g.id(), g.name(), g.active());
            // One rules query per group, keyed by the group id; that list is closed before toRule
            // runs the per-rule reads.
            readRuleRows(g.id()).forEach(r -> group.getRules().add(toRule(r)));
            policyRules.getGroups().add(group);
        });
        return policyRules;
    }

    private PolicyRule toRule(RuleRow r) {
        PolicyRule rule = new PolicyRule(r.name());
        rule.setId(r.id());
        rule.setActive(r.active());
        rule.setActionDescription(r.description());
        rule.setConditions(conditionsReader.read(CONDITIONS_TABLE, r.id(), false, r.conditionMatchMode()));
        rule.setExceptions(conditionsReader.read(CONDITIONS_TABLE, r.id(), true, r.exceptionMatchMode()));
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, r.id(), r.alwaysOn(), r.timeZone()));
        // Actions are looked up by rule id alone; RuleActionsReader drops actions it cannot map,
        // so this collection may be shorter than the stored rows.
        rule.setActions(actionsReader.read(r.id()));
        rule.setStopProcessing(r.stopProcessing());
        return rule;
    }

    /** Flags are true when 1 (NULL reads as false). */
    private List<GroupRow> readGroupRows() {
        ArrayList<GroupRow> list = new ArrayList<>();
        String sql = "SELECT id, name, active FROM policy_rule_groups ORDER BY sort_order ASC";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                list.add(new GroupRow(rs.getString("id"), rs.getString("name"), rs.getInt("active") == 1));
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }
        return list;
    }

    private List<RuleRow> readRuleRows(String groupId) {
        ArrayList<RuleRow> list = new ArrayList<>();
        String sql = "SELECT id, active, name, description,"
                + " condition_match_mode, exception_match_mode, always_on, time_zone, stop_processing"
                + " FROM policy_rules WHERE group_id = ? ORDER BY sort_order ASC";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The group id is bound as a parameter; a null id matches no rows, because = NULL is
            // never true in SQL.
            stmt.setString(1, groupId);
            // The nested try lets the parameter be set before executing, and it closes the result
            // set before the statement and connection.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // As with the group flags, getInt gives 0 for NULL, so a NULL stop_processing
                    // reads as false.
                    list.add(new RuleRow(
                            rs.getString("id"),
                            rs.getInt("active") == 1,
                            rs.getString("name"),
                            rs.getString("description"),
                            rs.getString("condition_match_mode"),
                            rs.getString("exception_match_mode"),
                            rs.getInt("always_on") == 1,
                            rs.getString("time_zone"),
                            rs.getInt("stop_processing") == 1
                    ));
                }
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }
        return list;
    }

    private record GroupRow(String id, String name, boolean active) {}

    /**
     * Raw rule columns, kept so the rule query's resources close before the dependent readers run.
     */
    private record RuleRow(
            String id, boolean active, String name, String description,
            String conditionMatchMode, String exceptionMatchMode,
            boolean alwaysOn, String timeZone, boolean stopProcessing) {}

}
