/*
 * Loads one policy rule's actions by joining each action row to its detail row, then turns each
 * into a milter action descriptor. The stored type and payload go to ActionDataMapper, and a
 * non-null result supplies the descriptor through toMilterDesc. The order follows sort_order. SQL
 * errors are logged and leave the actions collected so far.
 */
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

import msh.app.lib.action.desc.ActionDescCollection;
import msh.zr.store.rules.actions.ActionDataMapper;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;

/**
 * Reads the actions of one policy rule, in sort order, as milter action descriptors.
 */
@Slf4j
@RequiredArgsConstructor
public class RuleActionsReader {

    private final DataSource dataSource;
    /**
     * Passed to ActionDataMapper for every row so it can parse the JSON payload.
     */
    private final ObjectMapper objectMapper;

    /** Actions without a payload or with a payload that maps to nothing are skipped. */
    public ActionDescCollection read(String ruleId) {
        ActionDescCollection collection = new ActionDescCollection();
        // The LEFT JOIN keeps actions that have no detail row; their payload is then null, and
        // they are skipped below.
        String sql = "SELECT a.action_type AS action_type, d.payload AS payload"
                + " FROM policy_rule_actions a"
                + " LEFT JOIN policy_rule_action_details d ON d.action_id = a.id"
                + " WHERE a.rule_id = ?"
                + " ORDER BY a.sort_order ASC";

        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // A null rule id binds as NULL and matches no actions.
            statement.setString(1, ruleId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String payload = rs.getString("payload");
                    if (Objects.isNull(payload)) {
                        continue;
                    }
                    // An unknown stored type reads as MODIFY_SUBJECT (see PolicyRuleActionType).
                    PolicyRuleActionType actionType = PolicyRuleActionType.fromValue(rs.getString("action_type"));
                    // Both the type and the payload are needed, since the type decides which item
                    // record the payload is read into.
                    PolicyRuleActionData actionData = ActionDataMapper.fromPayload(actionType, payload, objectMapper);
                    if (Objects.nonNull(actionData)) {
                        // The mapped item turns itself into the engine descriptor; the item's
                        // display name is not used here.
                        collection.add(actionData.toMilterDesc());
                    }
                }
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }
        return collection;
    }

}
