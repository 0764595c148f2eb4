/*
 * Loads the disclaimer rules from disclaimer_rules and assembles each one into a DisclaimerRule
 * with its conditions, exceptions, schedule, template and position. readRows first copies every
 * row into a Row record and closes its connection. Only then does read convert each row, with
 * toRule asking the shared condition and scheduler readers for data keyed by the rule id and this
 * class's table names. Conditions and exceptions share one table and are told apart by a boolean
 * passed to the conditions reader. A SQL error in readRows is logged, and read then builds from
 * whatever rows were collected.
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

import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.EncodingConvertType;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;

/**
 * Reads the disclaimer rules.
 */
@Slf4j
@RequiredArgsConstructor
public class DisclaimerRulesReader {

    /**
     * The shared readers take the table name as an argument, so disclaimer rules pass their own
     * tables here, as policy rules do with theirs.
     */
    static final String CONDITIONS_TABLE = "disclaimer_rule_conditions";
    static final String SCHEDULE_TABLE = "disclaimer_rule_schedule_entries";

    private final DataSource dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleSchedulerReader schedulerReader;

    /** All rules in sort order; an empty collection when none could be read. */
    public DisclaimerRules read() {
        DisclaimerRules disclaimerRules = new DisclaimerRules();
        ActionDescCollection actionsDescCollection = new ActionDescCollection();
        // Rules are added in the order readRows returns them, which is sort_order ascending.
        readRows().forEach(r -> actionsDescCollection.add(toRule(r)));
        disclaimerRules.setActions(actionsDescCollection);
        return disclaimerRules;
    }

    private DisclaimerRule toRule(Row r) {
        DisclaimerRule rule = new DisclaimerRule(r.name());
        rule.setId(r.id());
        rule.setActive(r.active());
        rule.setActionDescription(r.description());
        // false selects the condition rows and true (next line) the exception rows, each matched
        // by its own stored match-mode string.
        rule.setConditions(conditionsReader.read(CONDITIONS_TABLE, r.id(), false, r.conditionMatchMode()));
        rule.setExceptions(conditionsReader.read(CONDITIONS_TABLE, r.id(), true, r.exceptionMatchMode()));
        // Only the template id comes from the row; the encoding is always taken from the message.
        rule.setTemplate(new TemplateReqDesc(r.templateId(), EncodingConvertType.ENCODING_FROM_MESSAGE));
        rule.setPosition(position(r.position()));
        rule.setNoDuplicatesEnabled(r.noDuplicatesEnabled());
        rule.setNoDuplicatesSensitivity(r.noDuplicatesSensitivity());
        // The row's always-on flag and time zone are handed to the scheduler reader along with the
        // rule id and schedule table.
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, r.id(), r.alwaysOn(), r.timeZone()));
        return rule;
    }

    /** "TOP" in any case is TOP; anything else BOTTOM. */
    private DisclaimerPositionType position(String value) {
        // Examples: "top" or "Top" give TOP, while "bottom", an unknown word or null give BOTTOM,
        // because equalsIgnoreCase returns false for null.
        return DisclaimerPositionType.TOP.name().equalsIgnoreCase(value) ? DisclaimerPositionType.TOP
                : DisclaimerPositionType.BOTTOM;
    }

    /** Flags are true when 1 (NULL reads as false, a NULL sensitivity as 0). */
    private List<Row> readRows() {
        ArrayList<Row> list = new ArrayList<>();
        String sql = "SELECT id, active, name, description, template_id, position,"
                + " condition_match_mode, exception_match_mode, always_on, time_zone,"
                + " no_duplicates_enabled, no_duplicates_sensitivity"
                + " FROM disclaimer_rules ORDER BY sort_order ASC";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // rs.getInt returns 0 for SQL NULL, which is why a NULL flag ends up false; any
                // value other than 1, such as 2, is also false.
                list.add(new Row(
                        rs.getString("id"),
                        rs.getInt("active") == 1,
                        rs.getString("name"),
                        rs.getString("description"),
                        rs.getString("template_id"),
                        rs.getString("position"),
                        rs.getString("condition_match_mode"),
                        rs.getString("exception_match_mode"),
                        rs.getInt("always_on") == 1,
                        rs.getString("time_zone"),
                        rs.getInt("no_duplicates_enabled") == 1,
                        rs.getInt("no_duplicates_sensitivity")
                ));
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }
        return list;
    }

    /**
     * Holds raw column values so the result set is fully read and closed before toRule calls the
     * other readers.
     */
    private record Row(
            String id, boolean active, String name, String description,
            String templateId, String position, String conditionMatchMode, String exceptionMatchMode,
            boolean alwaysOn, String timeZone, boolean noDuplicatesEnabled, int noDuplicatesSensitivity) {}

}
