/*
 * Builds the full set of signature rules from the application database. read first loads every
 * signature_rules row, in sort_order, into Row records. It then turns each record into a
 * SignatureRule with three more reads per rule: conditions and exceptions through
 * RuleConditionsReader against one shared table, and the schedule through RuleSchedulerReader. The
 * rules go, in that order, into one ActionDescCollection set on a new SignatureRules. SQL errors
 * are logged and not thrown, so the result is never null but may be partial or empty.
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

import msh.app.lib.EncodingConvertType;
import msh.app.lib.TemplatePosition;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.settings.signaturerules.SignatureRules;

/**
 * Reads all signature rules from the application database and converts them into
 * {@link SignatureRules}.
 */
@Slf4j
@RequiredArgsConstructor
public class SignatureRulesReader {

    /**
     * These table names are passed to the shared readers, which put them into their SQL as
     * written.
     */
    static final String CONDITIONS_TABLE = "signature_rule_conditions";
    static final String SCHEDULE_TABLE = "signature_rule_schedule_entries";

    private final DataSource dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleSchedulerReader schedulerReader;

    /**
     * Reads all signature rules and returns the assembled {@link SignatureRules} object.
     *
     * @return non-null SignatureRules with an ActionDescCollection of all rules
     */
    public SignatureRules read() {
        SignatureRules signatureRules = new SignatureRules();
        ActionDescCollection actionsDescCollection = new ActionDescCollection();

        //
        // Load all signature rule rows, then enrich each row with conditions/exceptions/template/scheduler. //
        //
        readRows().forEach(r -> actionsDescCollection.add(toRule(r)));

        signatureRules.setActions(actionsDescCollection);

        return signatureRules;
    }

    private SignatureRule toRule(Row r) {
        SignatureRule rule = new SignatureRule(r.name());

        rule.setId(r.id());
        rule.setActive(r.active());
        rule.setActionDescription(r.description());

        // Conditions and exceptions come from the same table, split by the is_exception flag,
        // false first and then true. Each side has its own match mode: only "any-met" means ANY,
        // and anything else, null included, means ALL.
        rule.setConditions(conditionsReader.read(CONDITIONS_TABLE, r.id(), false, r.conditionMatchMode()));
        rule.setExceptions(conditionsReader.read(CONDITIONS_TABLE, r.id(), true, r.exceptionMatchMode()));

        // Only the template id is kept here, with encoding taken from the message. The position
        // type and value come straight from the row.
        rule.setTemplate(
                new TemplateReqDesc(r.templateId(), EncodingConvertType.ENCODING_FROM_MESSAGE),
                new TemplatePosition(TemplatePositionType.fromString(r.positionType(), TemplatePositionType.REGEX), r.positionValue())
        );

        // always_on and time_zone come from the rule row, and the shared reader applies the
        // default zone when time_zone is null or blank.
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, r.id(), r.alwaysOn(), r.timeZone()));

        return rule;
    }

    private List<Row> readRows() {
        ArrayList<Row> list = new ArrayList<>();
        String sql = "SELECT id, active, name, description, template_id,"
                + " condition_match_mode, exception_match_mode, always_on, time_zone,"
                + " position_type, position_value"
                + " FROM signature_rules ORDER BY sort_order ASC";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // active and always_on are true only for 1. SQL NULL reads as 0 through getInt and
                // so means false.
                list.add(new Row(
                        rs.getString("id"),
                        rs.getInt("active") == 1,
                        rs.getString("name"),
                        rs.getString("description"),
                        rs.getString("template_id"),
                        rs.getString("condition_match_mode"),
                        rs.getString("exception_match_mode"),
                        rs.getInt("always_on") == 1,
                        rs.getString("time_zone"),
                        rs.getString("position_type"),
                        rs.getString("position_value")
                ));
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }

        return list;
    }

    // ------------------------------------------------------------------
    // Internal data record
    // ------------------------------------------------------------------

    private record Row(
            String id, boolean active, String name, String description,
            String templateId, String conditionMatchMode, String exceptionMatchMode,
            boolean alwaysOn, String timeZone, String positionType, String positionValue) {}

}
