package msh.zr.store.rules;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.req.ReqDescCollection;
import msh.zr.store.rules.conditions.ConditionDataMapper;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;

/**
 * Shared condition-row reader; the conditions table name is passed in by the caller.
 */
@Slf4j
@RequiredArgsConstructor
public class RuleConditionsReader {

    private final DataSource dataSource;
    private final ObjectMapper objectMapper;

    /**
     * Reads condition rows for a single rule+phase and returns a ready ReqDescCollection.
     *
     * @param conditionsTable  table name (e.g. "policy_rule_conditions")
     * @param ruleId           FK value for rule_id column
     * @param isExceptionPhase false = conditions phase, true = exceptions phase
     * @param matchMode        "any-met" for ANY, anything else for ALL
     */
    public ReqDescCollection read(String conditionsTable, String ruleId,
                                  boolean isExceptionPhase, String matchMode) {
        // Only the exact, case-sensitive string "any-met" selects ANY. Null, "Any-Met" or any
        // other value falls through to ALL.
        ReqDescCollection collection = new ReqDescCollection(toAnyOrAll(matchMode));

        // The table name is spliced into the SQL text because a table name cannot be a bind
        // parameter. Only the rule id and phase are bound. The LEFT JOIN keeps conditions that
        // have no details row, and those come back with a null payload.
        String sql = "SELECT c.condition_type AS condition_type, d.payload AS payload"
                + " FROM " + conditionsTable + " c"
                + " LEFT JOIN policy_rule_condition_details d ON d.condition_id = c.id"
                + " WHERE c.rule_id = ? AND c.is_exception = ?"
                + " ORDER BY c.sort_order ASC";

        //
        // Execute query and collect data. //
        //
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(1, ruleId);
            // is_exception is stored as an integer flag, 1 for the exceptions phase and 0 for the
            // conditions phase.
            statement.setInt(2, isExceptionPhase ? 1 : 0);

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String payload = rs.getString("payload");

                    // Conditions without a payload cannot be mapped, so they are skipped instead
                    // of failing the whole read.
                    if (Objects.isNull(payload)) {
                        continue;
                    }

                    PolicyRuleConditionType conditionType = PolicyRuleConditionType.fromValue(rs.getString("condition_type"));

                    PolicyRuleConditionData conditionData = ConditionDataMapper.fromPayload(conditionType, payload, objectMapper);

                    // A null from the mapper is dropped, so the collection holds only descriptors
                    // that were built.
                    if (Objects.nonNull(conditionData)) {
                        collection.add(conditionData.toMilterDesc());
                    }
                }
            }
        } catch (SQLException ex) {
            // On a SQL failure the collection is still returned. It holds whatever rows were added
            // before the error, possibly none, and is never null.
            log.error(ex.getMessage(), ex);
        }

        return collection;
    }

    private AnyOrAllType toAnyOrAll(String matchMode) {
        return "any-met".equals(matchMode) ? AnyOrAllType.ANY : AnyOrAllType.ALL;
    }

}
