package msh.app.lib.rulestester;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.mail.internet.InternetAddress;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.ComparisonType;
import msh.app.lib.EncodingConvertType;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.TemplatePosition;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AddHeaderActionDesc;
import msh.app.lib.action.desc.AddRecipientActionDesc;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.desc.RunExecutableActionDesc;
import msh.app.lib.action.desc.SaveAttachmentsActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.license.LicenseType;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.desc.AttachmentsCountReqDesc;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.SignaturePositionPatterns;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRule;
import msh.app.lib.settings.policyrules.PolicyRuleGroup;
import msh.app.lib.settings.policyrules.PolicyRules;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;

class RulesTesterServiceTest {

    private static final ZonedDateTime SENT = ZonedDateTime.of(2026, 3, 2, 10, 15, 0, 0, ZoneId.of("Europe/Prague"));

    @TempDir
    Path dir;

    private final PostfixMilterSettings settings = new PostfixMilterSettings();
    private final List<TestMessage> sent = new ArrayList<>();

    RulesTesterServiceTest() {
        TemplateCollection templates = new TemplateCollection();
        templates.putTemplate(Template.builder().id("sig").name("sig").type(Template.TemplateType.HTML)
                .text(Template.TemplateBody.builder().content("-- \n{{first_name}} {{last_name}}").build())
                .html(Template.TemplateBody.builder().content("<p>-- {{first_name}} {{last_name}}</p>").build())
                .build());
        settings.setTemplatesDescCollection(templates);
        settings.setAttachmentsDescCollection(new StoredAttachmentCollection());
        settings.setPolicyRules(new PolicyRules());
        settings.setSignatureRules(new SignatureRules());
        settings.setDisclaimerRules(new DisclaimerRules());
        settings.setAutoresponderRules(new AutoresponderRules());
        settings.setSignaturePositionPatterns(new SignaturePositionPatterns());
    }

    @Test
    void ruleThatMatchesChangesTheMessageRecordsTheProgramAndKeepsTheForward() throws Exception {
        Path ran = dir.resolve("ran");
        policyRule(new AddHeaderActionDesc("X-Scanned", "yes"), new AddRecipientActionDesc("dave@example.org"),
                new RunExecutableActionDesc("/usr/bin/touch", ran.toString()),
                new SaveAttachmentsActionDesc(dir.resolve("saved").toString()),
                new ForwardMessageActionDesc("archive@example.com"));
        signatureRule();

        TestMessage result = proceed(composed(true));

        assertEquals("Processed", result.status());
        assertEquals("m1", result.messageId());
        assertEquals(SENT.toInstant(), result.sentDate().toInstant());
        assertEquals("alice@example.com", result.from());
        assertEquals("bob@example.org", result.to());
        assertEquals("carol@example.org", result.cc());
        assertEquals("eve@example.org, dave@example.org", result.bcc());
        assertEquals("Report", result.subject());
        assertEquals("Hello Bob\n-- \nAlice Smith", result.text().replace("\r\n", "\n").strip());
        assertTrue(result.html().contains("<p>Hello <b>Bob</b></p>") && result.html().contains("-- Alice Smith"),
                result.html());
        assertEquals("yes", header(result, "X-Scanned"));
        assertEquals("1", header(result, "X-Ticket"));
        assertEquals(List.of("report.pdf"), result.attachmentsCollection().stream().map(Attachment::fileName).toList());
        assertEquals("application/pdf", result.attachmentsCollection().getFirst().contentType());
        assertArrayEquals(new byte[] {1, 2, 3}, result.attachmentsCollection().getFirst().data());

        // The program and the saving are recorded, not done.
        assertFalse(Files.exists(ran));
        assertFalse(Files.exists(dir.resolve("saved")));
        String trace = result.finalTrace();
        assertTrue(trace.contains("Policy rule 'r': applies."), trace);
        assertTrue(trace.contains("Policy rule 'r': RunExecutable done."), trace);
        assertTrue(trace.contains("Signature rule 'sig rule': template inserted."), trace);
        assertTrue(trace.contains("not run: /usr/bin/touch " + ran), trace);
        assertTrue(trace.contains("not saved: report.pdf (3 bytes) into " + dir.resolve("saved")), trace);
        assertTrue(trace.contains("not delivered: 'Fwd: Report' to archive@example.com"), trace);

        // The forward lands in the consumer.
        assertEquals(1, sent.size());
        TestMessage forward = sent.getFirst();
        assertEquals("Sent", forward.status());
        assertEquals("archive@example.com", forward.to());
        assertEquals("Fwd: Report", forward.subject());
        assertEquals("message/rfc822", forward.attachmentsCollection().getFirst().contentType());
        assertTrue(new String(forward.attachmentsCollection().getFirst().data(), StandardCharsets.UTF_8)
                .contains("X-Scanned: yes"));
        assertTrue(forward.finalTrace().contains("the message 'Report' from alice@example.com"), forward.finalTrace());
    }

    @Test
    void ruleThatDoesNotMatchLeavesTheMessageAsComposed() throws Exception {
        policyRule(new AddHeaderActionDesc("X-Scanned", "yes"), new RunExecutableActionDesc("/usr/bin/true", null),
                new ForwardMessageActionDesc("archive@example.com"));

        TestMessage result = proceed(composed(false));

        assertEquals("Processed", result.status());
        assertEquals("Hello Bob", result.text().strip());
        assertEquals("<p>Hello <b>Bob</b></p>", result.html().strip());
        assertNull(header(result, "X-Scanned"));
        assertEquals("eve@example.org", result.bcc());
        assertTrue(result.attachmentsCollection().isEmpty());
        assertTrue(result.finalTrace().contains("Policy rule 'r': conditions not met."), result.finalTrace());
        assertFalse(result.finalTrace().contains("not run"), result.finalTrace());
        assertTrue(sent.isEmpty());
    }

    @Test
    void blockedMessageSaysWhy() {
        policyRule(new BlockMessageActionDesc("Spam"));
        assertEquals("Blocked: Spam", proceed(composed(true)).status());
    }

    @Test
    void factoryBuildsTheEnvelopeAndMime() throws Exception {
        Message message = MessageFromTestMessageFactory.build(new TestMessage("Sent", "m2", "", SENT,
                "Alice <alice@example.com>", "bob@example.org; \"Smith; Carol\" <carol@example.org>", "",
                "bob@example.org,eve@example.org", "Hi", "", "Only text", new MimeHeaderCollection(
                List.of(MimeHeader.of("Subject", "ignored"), MimeHeader.of("X-Note", "Über")))
                , new AttachmentCollection()));
        assertEquals("alice@example.com", message.getSender().getAddress());
        assertEquals(List.of("bob@example.org", "carol@example.org", "eve@example.org"),
                message.getRecipients().stream().map(InternetAddress::getAddress).toList());
        assertTrue(message.getMimeMessage().isMimeType("text/plain"));
        assertEquals("Hi", message.getMimeMessage().getSubject());
        assertNull(message.getMimeMessage().getHeader("Bcc"));
        assertEquals("<m2>", message.getMimeMessage().getMessageID());
        assertEquals("Mon, 2 Mar 2026 10:15:00 +0100", message.getMimeMessage().getHeader("Date", null));
    }

    @Test
    void testMessageRoundTripsThroughTheStoreMapper() throws Exception {
        // The configuration of msh.zr.store.StoreObjectMapper.create().
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        TestMessage message = composed(true);
        TestMessage read = mapper.readValue(mapper.writeValueAsString(message), TestMessage.class);
        assertEquals(SENT, read.sentDate());
        assertEquals(message.headerCollection(), read.headerCollection());
        Attachment attachment = read.attachmentsCollection().getFirst();
        assertEquals("report.pdf", attachment.fileName());
        assertArrayEquals(new byte[] {1, 2, 3}, attachment.data());
        assertEquals(message.html(), read.html());
        assertEquals(message.bcc(), read.bcc());
    }

    // Helpers

    private TestMessage proceed(TestMessage composed) {
        ContextAdapter context = new ContextAdapter();
        License license = new License();
        license.setLicenseValid(new LicenseValid(true, "Valid for testing"));
        license.setLicenseType(LicenseType.FULL);
        UserAttributes alice = UserAttributes.builder().email("alice@example.com").firstName("Alice")
                .lastName("Smith").build();
        return new RulesTesterService(context, settings, license,
                new RulesTesterDirectoryServiceCacheQueryService(new UsersAttributesList(List.of(alice)),
                        new GroupAttributesList(), new DomainAttributesList()),
                null,
                new RulesTesterSendMessageService(sent::add),
                new RulesTesterProcessRunnerService(),
                new RulesTesterAttachmentSaverService(),
                new RulesTesterAttachmentLoaderService())
                .proceed(MessageFromTestMessageFactory.build(composed));
    }

    private static TestMessage composed(boolean withAttachment) {
        AttachmentCollection attachments = new AttachmentCollection();
        if (withAttachment) {
            attachments.add(Attachment.of("report.pdf", new byte[] {1, 2, 3}, "application/pdf"));
        }
        return new TestMessage("Sent", "m1", "", SENT, "alice@example.com", "bob@example.org", "carol@example.org",
                "eve@example.org", "Report", "<p>Hello <b>Bob</b></p>", "Hello Bob",
                new MimeHeaderCollection(List.of(MimeHeader.of("X-Ticket", "1"))), attachments);
    }

    /** A policy rule for messages with at least one attachment. */
    private void policyRule(IActionDesc... actions) {
        PolicyRule rule = new PolicyRule("r");
        rule.setActive(true);
        ReqDescCollection conditions = new ReqDescCollection(AnyOrAllType.ALL);
        conditions.add(new AttachmentsCountReqDesc(1, ComparisonType.GE));
        rule.setConditions(conditions);
        rule.setActions(new ActionDescCollection());
        rule.getActions().addAll(List.of(actions));
        PolicyRuleGroup group = new PolicyRuleGroup("g", "g", true);
        group.getRules().add(rule);
        settings.getPolicyRules().getGroups().add(group);
    }

    private void signatureRule() {
        SignatureRule rule = new SignatureRule("sig rule");
        rule.setActive(true);
        rule.setTemplate(new TemplateReqDesc("sig", EncodingConvertType.ENCODING_FROM_MESSAGE),
                new TemplatePosition(TemplatePositionType.BOTTOM, null));
        settings.getSignatureRules().getActions().add(rule);
    }

    private static String header(TestMessage message, String name) {
        return message.headerCollection().stream().filter(h -> h.getName().equalsIgnoreCase(name))
                .map(MimeHeader::getValue).findFirst().orElse(null);
    }

}
