/*
 * Builds the autoresponder settings from the database in one pass. read() first loads every rule
 * row in sort_order, then turns each row into a rule, issuing further lookups per rule: two
 * condition reads against the same table, one schedule read and one header query. SQL and JSON
 * failures are logged and swallowed, so a failure yields fewer rules, headers or attachments
 * instead of an exception. All four collaborators are injected once through the generated
 * constructor and never reassigned.
 */
package msh.zr.store.rules;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.FileCollection;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.rules.actions.AttachmentEntry;

/**
 * Reads the autoresponder rules into an {@link AutoresponderRules} settings object, resolving each row's
 * conditions/exceptions/schedule through {@link RuleConditionsReader} and {@link RuleSchedulerReader}, its message
 * headers from the child header table, and its attachments from a JSON column. Unknown or missing enum values fall
 * back to their defaults.
 */
@Slf4j
@AllArgsConstructor
public class AutoresponderRulesReader {

    /**
     * Handed, together with each rule id, to the shared condition and schedule readers so they
     * know which child tables to query.
     */
    static final String CONDITIONS_TABLE = "autoresponder_rule_conditions";
    static final String SCHEDULE_TABLE   = "autoresponder_rule_schedule_entries";

    /**
     * Every query borrows its own connection from here and closes it when done: readRows once,
     * then readHeaders once per rule.
     */
    private final DataSource           dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleSchedulerReader  schedulerReader;
    private final ObjectMapper         objectMapper;

    // Flat per-rule scalar columns, read in one query; joined with each rule's child collections.
    private record Row(String id, boolean active, String name, String description, String templateId, String format,
                       String subjectUseType, String subjectPrepend, String subjectThis, String originalMessageAttach,
                       String senderIsFrom, String senderFromEmail, String sendSeveral, String sendOneEmail,
                       String conditionMatchMode, String exceptionMatchMode, boolean alwaysOn, String timeZone,
                       boolean protectionEnabled, int protectionMax, int protectionInterval, String protectionPer,
                       String attachments) {}

    /**
     * Rules keep the order readRows returns them in. An empty table or a failed query still
     * returns a settings object, holding an empty collection.
     */
    public AutoresponderRules read() {
        AutoresponderRules rules = new AutoresponderRules();
        ActionDescCollection collection = new ActionDescCollection();
        // readRows has already closed its connection and result set before any toRule call, so the
        // per-rule queries never run while the rule cursor is open.
        readRows().forEach(row -> collection.add(toRule(row)));
        rules.setActions(collection);
        return rules;
    }

    private AutoresponderRule toRule(Row row) {
        // The name goes to the constructor; id, active flag and description are set afterwards.
        AutoresponderRule rule = new AutoresponderRule(row.name());
        rule.setId(row.id());
        rule.setActive(row.active());
        rule.setActionDescription(row.description());

        // Conditions and exceptions share one table and rule id; the boolean argument (false here,
        // true below) tells the reader which set to load, each with its own raw match-mode string.
        rule.setConditions(conditionsReader.read(CONDITIONS_TABLE, row.id(), false, row.conditionMatchMode()));
        rule.setExceptions(conditionsReader.read(CONDITIONS_TABLE, row.id(), true, row.exceptionMatchMode()));
        // The always-on flag and time zone are passed through unconverted; the scheduler reader
        // interprets them.
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, row.id(), row.alwaysOn(), row.timeZone()));
        rule.setAutoreplyMessageAction(toAutoreply(row));
        return rule;
    }

    private AutoreplyMessageActionDesc toAutoreply(Row row) {
        AutoreplyMessageActionDesc desc = new AutoreplyMessageActionDesc();
        desc.setTemplateId(row.templateId());
        desc.setFormat(format(row.format()));
        desc.setSubjectUseType(subjectUseType(row.subjectUseType()));
        desc.setSubjectPrepend(row.subjectPrepend());
        desc.setSubjectThis(row.subjectThis());
        desc.setOriginalMessageAttach(originalMessageAttach(row.originalMessageAttach()));
        desc.setAutoreplySenderIsFrom(senderIsFrom(row.senderIsFrom()));
        desc.setAutoreplySenderFromEmailAddress(row.senderFromEmail());
        desc.setAutoreplySendSeveral(sendSeveral(row.sendSeveral()));
        desc.setAutoreplySendOneEmailAddress(row.sendOneEmail());
        // The interval unit falls back to DAY when the column is null or unknown. Null integer
        // columns reach here as 0 because getInt maps SQL NULL to 0, so a missing protection_max
        // gives a limit of 0.
        desc.setProtection(new MessageCountProtectionReqDesc(row.protectionEnabled(), row.protectionMax(),
                                                             row.protectionInterval(), intervalUnit(row.protectionPer())));
        // One header query per rule.
        desc.setHeaders(readHeaders(row.id()));
        desc.setAttachments(parseAttachments(row.attachments()));
        return desc;
    }

    private FileCollection parseAttachments(String json) {
        FileCollection files = new FileCollection();
        // A null or whitespace-only column gives an empty collection without calling the mapper.
        if (Objects.isNull(json) || json.isBlank())
            return files;
        try {
            // The anonymous TypeReference keeps the generic element type, so Jackson builds
            // AttachmentEntry objects instead of plain maps.
            List<AttachmentEntry> entries = objectMapper.readValue(json, new TypeReference<List<AttachmentEntry>>() {});
            // Files are added one by one, so if a conversion throws partway through, the files
            // added before it are kept.
            entries.stream().map(AttachmentEntry::toMilterFile).forEach(files::add);
        }
        catch (Exception e) {
            // Both malformed JSON and conversion errors land here; the rule still loads, with
            // whatever attachments were collected.
            log.error("Cannot parse autoresponder attachments payload.", e);
        }
        return files;
    }

    private MimeHeaderCollection readHeaders(String ruleId) {
        MimeHeaderCollection headers = new MimeHeaderCollection();
        // sort_order keeps the headers in their stored order.
        String sql = "SELECT name, value FROM autoresponder_rule_headers WHERE rule_id = ? ORDER BY sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ruleId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    headers.add(MimeHeader.of(rs.getString("name"), rs.getString("value")));
                }
            }
        }
        catch (SQLException e) {
            // On failure, any headers already read are returned along with the logged error.
            log.error(e.getMessage(), e);
        }
        return headers;
    }

    private List<Row> readRows() {
        List<Row> rows = new ArrayList<>();
        // The column list must stay in step with the Row components that are filled by name below.
        String sql = "SELECT id, active, name, description, template_id, format, subject_use_type, subject_prepend,"
                     + " subject_this, original_message_attach, sender_is_from, sender_from_email, send_several,"
                     + " send_one_email, condition_match_mode, exception_match_mode, always_on, time_zone,"
                     + " protection_enabled, protection_max, protection_interval, protection_per, attachments"
                     + " FROM autoresponder_rules ORDER BY sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Only the integer 1 means true for active, always_on and protection_enabled; 0,
                // any other number and SQL NULL, which getInt reports as 0, all mean false.
                rows.add(new Row(rs.getString("id"), rs.getInt("active") == 1, rs.getString("name"),
                        rs.getString("description"), rs.getString("template_id"), rs.getString("format"),
                        rs.getString("subject_use_type"), rs.getString("subject_prepend"), rs.getString("subject_this"),
                        rs.getString("original_message_attach"), rs.getString("sender_is_from"),
                        rs.getString("sender_from_email"), rs.getString("send_several"), rs.getString("send_one_email"),
                        rs.getString("condition_match_mode"), rs.getString("exception_match_mode"),
                        rs.getInt("always_on") == 1, rs.getString("time_zone"),
                        rs.getInt("protection_enabled") == 1, rs.getInt("protection_max"),
                        rs.getInt("protection_interval"), rs.getString("protection_per"),
                        rs.getString("attachments")));
            }
        }
        catch (SQLException e) {
            // If iteration fails partway through, the rows read before the failure are still
            // returned, so read() builds a partial rule list.
            log.error(e.getMessage(), e);
        }
        return rows;
    }

    private ContentFormatType format(String value) {
        try {
            // valueOf matches only exact constant names, so a stored value that differs from a
            // constant in case alone also falls back to HTML.
            return value == null ? ContentFormatType.HTML : ContentFormatType.valueOf(value);
        }
        catch (IllegalArgumentException e) {
            return ContentFormatType.HTML;
        }
    }

    private AutoreplySubjectUseType subjectUseType(String value) {
        try {
            // Same null-or-unknown fallback pattern as format, defaulting to using the original
            // subject.
            return value == null ? AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT : AutoreplySubjectUseType.valueOf(value);
        }
        catch (IllegalArgumentException e) {
            return AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT;
        }
    }

    private OriginalMessageAttachType originalMessageAttach(String value) {
        try {
            // Null or unrecognised values mean the original message is not attached.
            return value == null ? OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL : OriginalMessageAttachType.valueOf(value);
        }
        catch (IllegalArgumentException e) {
            return OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL;
        }
    }

    private AutoreplySenderIsFromType senderIsFrom(String value) {
        try {
            // Null or unrecognised values default to using the message recipient as the sender.
            return value == null ? AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT : AutoreplySenderIsFromType.valueOf(value);
        }
        catch (IllegalArgumentException e) {
            return AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT;
        }
    }

    private AutoreplySendSeveralType sendSeveral(String value) {
        try {
            // Objects.isNull behaves the same as the null comparisons in the sibling converters.
            return Objects.isNull(value) ? AutoreplySendSeveralType.SEND_SEVERAL : AutoreplySendSeveralType.valueOf(value);
        }
        catch (IllegalArgumentException e) {
            return AutoreplySendSeveralType.SEND_SEVERAL;
        }
    }

    private IntervalUnitType intervalUnit(String value) {
        try {
            // The default DAY here is the unit that toAutoreply hands to the protection
            // descriptor.
            return value == null ? IntervalUnitType.DAY : IntervalUnitType.valueOf(value);
        }
        catch (IllegalArgumentException e) {
            return IntervalUnitType.DAY;
        }
    }
}
