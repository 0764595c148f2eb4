/*
 * Fills a migrated temp database row by row through a generic insert helper, then runs
 * SqlitePostfixMilterSettingsReader.read() and checks the resulting settings. The first test
 * covers templates, stored attachments, policy rules with conditions, exceptions, actions and
 * schedule, plus signature, disclaimer and autoresponder rules. The second stores unknown or oddly
 * cased enum strings and checks the fallback each one gets.
 */
package msh.zr.store;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.EnumSet;
import java.util.List;
import java.util.StringJoiner;

import javax.sql.DataSource;

import msh.app.lib.*;
import msh.app.lib.action.desc.AddHeaderActionDesc;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.desc.ModifySubjectActionDesc;
import msh.app.lib.req.desc.*;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.policyrules.PolicyRule;
import msh.app.lib.settings.policyrules.PolicyRuleGroup;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.templates.*;
import msh.lib.base.IntervalUnitType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlitePostfixMilterSettingsReaderTest {

    @TempDir
    Path dir;

    private DataSource dataSource;

    @BeforeEach
    void migrate() {
        dataSource = ZrDataSourceFactory.create(dir.resolve("msh-zr.db"));
        ZrMigrations.migrate(dataSource);
    }

    @Test
    void readsEveryRuleKindWithConditionsActionsAndSchedule() throws Exception {
        // text_content is null here, yet the template comes back with an empty text content, as
        // asserted below.
        insert("templates", "id", "t1", "name", "Signature", "type", "HTML", "html_content", "<p>Hi</p>",
                "text_content", null, "embed_images_type", "LINK_IMAGES");
        insert("stored_attachments", "id", "a1", "name", "Terms", "file_name", "terms.pdf",
                "content_type", "application/pdf", "size", 3);
        // The attachment bytes are read from a file named by the attachment id under the directory
        // handed to the reader, so the three bytes written here are what the length check sees.
        Path attachments = dir.resolve("var").resolve("attachments");
        Files.createDirectories(attachments);
        Files.write(attachments.resolve("a1"), new byte[]{1, 2, 3});

        insert("policy_rule_groups", "id", "g1", "name", "Group");
        // No active column is given, yet group and rule read as active. "any-met" and "all-met"
        // become ANY and ALL, and always_on 0 with a time zone gives a custom schedule.
        insert("policy_rules", "id", "r1", "group_id", "g1", "name", "Rule",
                "condition_match_mode", "any-met", "exception_match_mode", "all-met", "always_on", 0,
                "time_zone", "Europe/Prague", "stop_processing", 1);
        // c2 is flagged as an exception, so it lands in the rule's exceptions rather than its
        // conditions; each JSON payload becomes the matching request description.
        condition("policy_rule_conditions", "c1", "r1", false, "attachments-count", "{\"count\":2,\"compareType\":\"GT\"}");
        condition("policy_rule_conditions", "c2", "r1", true, "message-type", "{\"messageType\":\"FORWARD\"}");
        insert("policy_rule_actions", "id", "x1", "rule_id", "r1", "action_type", "add-header");
        insert("policy_rule_action_details", "action_id", "x1", "type", "add-header",
                "payload", "{\"name\":\"X-Rule\",\"value\":\"yes\"}");
        // week_days is a comma-separated list of constant names, and the lower-case pattern
        // "daily" maps to DAILY.
        insert("policy_rule_schedule_entries", "id", "e1", "rule_id", "r1", "date_from", "2026-01-01",
                "date_to", "2026-12-31", "all_day", 0, "time_from", "08:00", "time_to", "16:30", "pattern", "daily",
                "week_days", "MONDAY,FRIDAY");

        // Lower-case "top" still parses to TOP. No schedule rows or always_on value are given, yet
        // the signature rule reads as always on.
        insert("signature_rules", "id", "s1", "name", "Sig", "template_id", "t1",
                "position_type", "top", "position_value", null, "condition_match_mode", "all-met");
        // The payload of a signature rule condition is stored in policy_rule_condition_details
        // too, because the condition helper always writes there.
        condition("signature_rule_conditions", "c3", "s1", false, "message-size",
                "{\"value\":5,\"sizeUnit\":\"MB\",\"compareType\":\"LE\"}");

        insert("disclaimer_rules", "id", "d1", "name", "Disc", "template_id", "t1",
                "position", "TOP", "no_duplicates_enabled", 1, "no_duplicates_sensitivity", 80);

        // Every enum column holds an exact constant name. attachments is a JSON array of id and
        // file name pairs that becomes the reply's MilterFile list.
        insert("autoresponder_rules", "id", "ar1", "name", "Away", "template_id", "t1",
                "format", "TEXT", "subject_use_type", "USE_THIS_SUBJECT", "subject_this", "Out of office",
                "original_message_attach", "ATTACH_ORIGINAL", "sender_is_from", "SENDER_IS_EMAIL_ADDRESS",
                "sender_from_email", "noreply@example.com", "send_several", "SEND_ONE",
                "send_one_email", "office@example.com", "protection_enabled", 1,
                "protection_max", 3, "protection_interval", 2, "protection_per", "HOUR",
                "attachments", "[{\"attachmentId\":\"a1\",\"fileName\":\"terms.pdf\"}]");
        insert("autoresponder_rule_headers", "id", "h1", "rule_id", "ar1", "name", "X-Auto", "value", "1");

        // The reader gets the directory the attachment file was written to.
        PostfixMilterSettings settings = new SqlitePostfixMilterSettingsReader(dataSource, StoreObjectMapper.create(), attachments).read();

        // No server, diagnostic or signature pattern rows are inserted, so these values come from
        // the migrated database or the reader's own defaults.
        assertEquals("localhost", settings.getServerConfig().getSmtpHost());
        assertTrue(settings.getServerConfig().getDiagnosticLogsConfig().isDiagnosticsEnabled());
        assertEquals("^On .+ wrote:$", settings.getSignaturePositionPatterns().getText().get(2));

        Template template = settings.getTemplatesDescCollection().findById("t1").orElseThrow();
        assertEquals(Template.TemplateType.HTML, template.getType());
        assertEquals("", template.getText().getContent());
        assertEquals(3, settings.getAttachmentsDescCollection().findById("a1").orElseThrow().getContent().length);

        PolicyRuleGroup group = settings.getPolicyRules().getGroups().get(0);
        PolicyRule rule = group.getRules().get(0);
        assertTrue(group.isActive() && rule.isActive() && rule.isStopProcessing());
        assertEquals(AnyOrAllType.ANY, rule.getConditions().getAnyOrAllType());
        assertEquals(new AttachmentsCountReqDesc(2, ComparisonType.GT), rule.getConditions().get(0));
        assertEquals(AnyOrAllType.ALL, rule.getExceptions().getAnyOrAllType());
        assertEquals(new MessageTypeReqDesc(MessageType.FORWARD), rule.getExceptions().get(0));
        assertEquals(new AddHeaderActionDesc("X-Rule", "yes"), rule.getActions().get(0));
        assertFalse(rule.getScheduler().isAlwaysOn());
        assertEquals("Europe/Prague", rule.getScheduler().getTimeZone());
        TimeRangeReqDesc entry = rule.getScheduler().getCustomEntries().get(0);
        assertEquals(TimeRangePattern.DAILY, entry.getPattern());
        assertEquals(EnumSet.of(WeekDays.MONDAY, WeekDays.FRIDAY), entry.getWeekDays());
        assertEquals("16:30", entry.getTimeTo().toString());

        SignatureRule signature = (SignatureRule) settings.getSignatureRules().getActions().get(0);
        assertEquals("t1", signature.getTemplate().getTemplateId());
        assertEquals(TemplatePositionType.TOP, signature.getPosition().getType());
        assertEquals(new MessageSizeReqDesc(5, SizeUnit.MB, ComparisonType.LE), signature.getConditions().get(0));
        assertTrue(signature.getScheduler().isAlwaysOn());

        DisclaimerRule disclaimer = (DisclaimerRule) settings.getDisclaimerRules().getActions().get(0);
        assertEquals(DisclaimerPositionType.TOP, disclaimer.getPosition());
        assertTrue(disclaimer.isNoDuplicatesEnabled());
        assertEquals(80, disclaimer.getNoDuplicatesSensitivity());

        AutoreplyMessageActionDesc reply = ((AutoresponderRule) settings.getAutoresponderRules().getActions().get(0))
                .getAutoreplyMessageAction();
        assertEquals(List.of(ContentFormatType.TEXT, AutoreplySubjectUseType.USE_THIS_SUBJECT,
                OriginalMessageAttachType.ATTACH_ORIGINAL, AutoreplySenderIsFromType.SENDER_IS_EMAIL_ADDRESS,
                AutoreplySendSeveralType.SEND_ONE, IntervalUnitType.HOUR), enums(reply));
        assertEquals(3, reply.getProtection().getMax());
        assertEquals(List.of(MimeHeader.of("X-Auto", "1")), reply.getHeaders());
        assertEquals(List.of(new MilterFile("a1", "terms.pdf")), reply.getAttachments());
    }

    @Test
    void unknownEnumNamesFallBackToTheirDefaults() throws Exception {
        // Lower-case "designer" still maps to DESIGNER, while the unknown embed mode falls back to
        // ATTACH_IMAGES.
        insert("templates", "id", "t1", "name", "T", "type", "designer", "embed_images_type", "BOGUS");
        insert("policy_rule_groups", "id", "g1", "name", "Group");
        insert("policy_rules", "id", "r1", "group_id", "g1", "name", "Rule");
        // An unknown action type is read as a subject-modifying action; its payload here carries
        // only a prefix.
        insert("policy_rule_actions", "id", "x1", "rule_id", "r1", "action_type", "no-such-action");
        insert("policy_rule_action_details", "action_id", "x1", "type", "no-such-action",
                "payload", "{\"prefix\":\"[ext] \"}");
        // The unknown position type "SIDEWAYS" falls back to REGEX.
        insert("signature_rules", "id", "s1", "name", "Sig", "position_type", "SIDEWAYS", "position_value", "^--");
        // "RTF", each "x" and "FORTNIGHT" are unknown names, which yields the defaults asserted
        // below. protection_enabled is not set, so protection stays off.
        insert("autoresponder_rules", "id", "ar1", "name", "Away", "format", "RTF", "subject_use_type", "x",
                "original_message_attach", "x", "sender_is_from", "x", "send_several", "x", "protection_per", "FORTNIGHT");

        // Here the temp dir itself serves as the attachment directory; no attachment rows exist.
        PostfixMilterSettings settings = new SqlitePostfixMilterSettingsReader(dataSource, StoreObjectMapper.create(), dir).read();

        Template template = settings.getTemplatesDescCollection().findById("t1").orElseThrow();
        assertEquals(Template.TemplateType.DESIGNER, template.getType());
        assertEquals(Template.TemplateEmbedImagesType.ATTACH_IMAGES, template.getEmbedImagesType());
        PolicyRule rule = settings.getPolicyRules().getGroups().get(0).getRules().get(0);
        assertInstanceOf(ModifySubjectActionDesc.class, rule.getActions().get(0));
        SignatureRule signature = (SignatureRule) settings.getSignatureRules().getActions().get(0);
        assertEquals(TemplatePositionType.REGEX, signature.getPosition().getType());
        AutoreplyMessageActionDesc reply = ((AutoresponderRule) settings.getAutoresponderRules().getActions().get(0))
                .getAutoreplyMessageAction();
        assertEquals(List.of(ContentFormatType.HTML, AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT,
                OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL, AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT,
                AutoreplySendSeveralType.SEND_SEVERAL, IntervalUnitType.DAY), enums(reply));
        assertFalse(reply.getProtection().isEnabled());
    }

    /**
     * Order matches both expected lists: format, subject use, original attach, sender source, send
     * mode, protection unit.
     */
    private static List<Enum<?>> enums(AutoreplyMessageActionDesc reply) {
        return List.of(reply.getFormat(), reply.getSubjectUseType(), reply.getOriginalMessageAttach(),
                reply.getAutoreplySenderIsFrom(), reply.getAutoreplySendSeveral(), reply.getProtection().getPer());
    }

    /**
     * Writes the condition row and its payload row under the same id. The payload always goes to
     * policy_rule_condition_details, whichever rule table holds the condition.
     */
    private void condition(String table, String id, String ruleId, boolean exception, String type, String payload) throws Exception {
        insert(table, "id", id, "rule_id", ruleId, "condition_type", type, "is_exception", exception ? 1 : 0);
        insert("policy_rule_condition_details", "condition_id", id, "type", type, "payload", payload);
    }

    /** Inserts one row from alternating column names and values. */
    private void insert(String table, Object... columnsAndValues) throws Exception {
        // Even positions hold column names and odd positions hold values. For insert("t", "a", 1,
        // "b", null) this builds "INSERT INTO t (a, b) VALUES (?, ?)".
        StringJoiner columns = new StringJoiner(", "), marks = new StringJoiner(", ");
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            columns.add((String) columnsAndValues[i]);
            marks.add("?");
        }
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")")) {
            // The value at array index i binds to parameter i / 2 + 1, so index 1 goes to
            // parameter 1 and index 3 to parameter 2. Names are spliced into the SQL text while
            // values are bound, so a null value is stored as SQL NULL.
            for (int i = 1; i < columnsAndValues.length; i += 2) {
                statement.setObject(i / 2 + 1, columnsAndValues[i]);
            }
            statement.executeUpdate();
        }
    }

}
