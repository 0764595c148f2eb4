/*
 * Drives RulesTesterService end to end from a composed TestMessage. MessageFromTestMessageFactory
 * turns it into an envelope and MIME message, the service runs the policy and signature rules each
 * test puts into settings, and the result returns as a TestMessage with a final trace. Actions
 * with side effects only write to the trace: the executable is not run, attachments are not saved,
 * and a forward lands in the sent list. Each test instance starts with fresh settings and an empty
 * sent list, and the constructor adds the signature template every test shares.
 */
package msh.app.lib.rulestester;

import static msh.app.lib.TestFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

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

import msh.app.lib.*;
import msh.app.lib.action.desc.*;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.req.desc.AttachmentsCountReqDesc;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.templates.Template;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.ContextAdapter;

class RulesTesterServiceTest {

    /**
     * Compared as an instant, and its zone offset shows up in the Date header the factory builds.
     */
    private static final ZonedDateTime SENT = ZonedDateTime.of(2026, 3, 2, 10, 15, 0, 0, ZoneId.of("Europe/Prague"));

    @TempDir
    Path dir;

    private final PostfixMilterSettings settings = emptySettings();
    /**
     * Filled through sent::add by the send service, once for each message handed to it.
     */
    private final List<TestMessage> sent = new ArrayList<>();

    RulesTesterServiceTest() {
        // The placeholders are filled from the sender's first and last name, which proceed
        // supplies through the user attributes.
        settings.getTemplatesDescCollection().putTemplate(Template.builder().id("sig").name("sig")
                .type(Template.TemplateType.HTML)
                .text(Template.TemplateBody.builder().content("-- \n{{first_name}} {{last_name}}").build())
                .html(Template.TemplateBody.builder().content("<p>-- {{first_name}} {{last_name}}</p>").build())
                .build());
    }

    @Test
    void ruleThatMatchesChangesTheMessageRecordsTheProgramAndKeepsTheForward() throws Exception {
        // The file touch would create; its absence after processing shows the executable was not
        // run.
        Path ran = dir.resolve("ran");
        policyRule(new AddHeaderActionDesc("X-Scanned", "yes"), new AddRecipientActionDesc("dave@example.org"),
                new RunExecutableActionDesc("/usr/bin/touch", ran.toString()),
                new SaveAttachmentsActionDesc(dir.resolve("saved").toString()),
                new ForwardMessageActionDesc("archive@example.com"));
        // Added after the policy rule, so the trace holds both rules and the signature follows the
        // changed body.
        signatureRule();

        // With the attachment, the count condition of one or more is met and the rule's actions
        // apply.
        TestMessage result = proceed(composed(true));

        assertEquals("m1", result.messageId());
        assertEquals(SENT.toInstant(), result.sentDate().toInstant());
        assertEquals("alice@example.com", result.from());
        assertEquals("bob@example.org", result.to());
        assertEquals("carol@example.org", result.cc());
        // The added recipient is appended to the existing Bcc list, not to To or Cc.
        assertEquals("eve@example.org, dave@example.org", result.bcc());
        assertEquals("Report", result.subject());
        // Line ends are normalised to compare; the signature template's text is appended below the
        // original text body.
        assertEquals("Hello Bob\n-- \nAlice Smith", result.text().replace("\r\n", "\n").strip());
        assertTrue(result.html().contains("<p>Hello <b>Bob</b></p>") && result.html().contains("-- Alice Smith"),
                result.html());
        assertEquals("yes", header(result, "X-Scanned"));
        // A header that was already on the composed message is kept alongside the added one.
        assertEquals("1", header(result, "X-Ticket"));
        assertEquals(List.of("report.pdf"), result.attachmentsCollection().stream().map(Attachment::fileName).toList());
        assertEquals("application/pdf", result.attachmentsCollection().getFirst().contentType());
        assertArrayEquals(new byte[] {1, 2, 3}, result.attachmentsCollection().getFirst().data());

        // The trace reports the actions as done while neither the executable's file nor the save
        // directory was created.
        assertFalse(Files.exists(ran));
        assertFalse(Files.exists(dir.resolve("saved")));
        String trace = result.finalTrace();
        assertTrue(trace.contains("Policy rule 'r': RunExecutable done."), trace);
        assertTrue(trace.contains("Signature rule 'sig rule': template inserted."), trace);
        assertTrue(trace.contains("not run: /usr/bin/touch " + ran), trace);
        assertTrue(trace.contains("not saved: report.pdf (3 bytes) into " + dir.resolve("saved")), trace);
        assertTrue(trace.contains("not delivered: 'Fwd: Report' to archive@example.com"), trace);

        // Exactly one message was captured, the forward, and its message/rfc822 attachment already
        // carries the added header, so the forward copies the changed message.
        assertEquals(1, sent.size());
        TestMessage forward = sent.getFirst();
        assertEquals("Sent", forward.status());
        assertEquals("message/rfc822", forward.attachmentsCollection().getFirst().contentType());
        assertTrue(new String(forward.attachmentsCollection().getFirst().data(), StandardCharsets.UTF_8)
                .contains("X-Scanned: yes"));
        assertTrue(forward.finalTrace().contains("the message 'Report' from alice@example.com"), forward.finalTrace());
    }

    @Test
    void ruleThatDoesNotMatchLeavesTheMessageAsComposed() throws Exception {
        policyRule(new AddHeaderActionDesc("X-Scanned", "yes"), new RunExecutableActionDesc("/usr/bin/true", null),
                new ForwardMessageActionDesc("archive@example.com"));

        // Without an attachment the count is 0, which fails the condition of one or more, so no
        // action runs.
        TestMessage result = proceed(composed(false));

        assertEquals("Processed", result.status());
        // Only the policy rule is set in this test, so no signature is added either.
        assertEquals("Hello Bob", result.text().strip());
        assertNull(header(result, "X-Scanned"));
        assertTrue(result.finalTrace().contains("Policy rule 'r': conditions not met."), result.finalTrace());
        // The forward action did not run, so nothing reached the send service.
        assertTrue(sent.isEmpty());
    }

    @Test
    void blockedMessageSaysWhy() {
        policyRule(new BlockMessageActionDesc("Spam"));
        // The block reason is put into the status after the word Blocked.
        assertEquals("Blocked: Spam", proceed(composed(true)).status());
    }

    @Test
    void factoryBuildsTheEnvelopeAndMime() throws Exception {
        // The input has a sender with a display name, a semicolon-separated To list with a quoted
        // name that itself contains a semicolon, a comma-separated Bcc list, empty Cc and HTML,
        // and a Subject header next to the subject field.
        Message message = MessageFromTestMessageFactory.build(new TestMessage("Sent", "m2", "", SENT,
                "Alice <alice@example.com>", "bob@example.org; \"Smith; Carol\" <carol@example.org>", "",
                "bob@example.org,eve@example.org", "Hi", "", "Only text", new MimeHeaderCollection(
                List.of(MimeHeader.of("Subject", "ignored"), MimeHeader.of("X-Note", "Über"))),
                new AttachmentCollection()));
        // Only the address part of the sender survives.
        assertEquals("alice@example.com", message.getSender().getAddress());
        // Envelope recipients come in To, Cc, Bcc order with the repeated address kept once, and
        // the quoted semicolon does not split the address.
        assertEquals(List.of("bob@example.org", "carol@example.org", "eve@example.org"),
                message.getRecipients().stream().map(InternetAddress::getAddress).toList());
        // With only text given, the message is plain text, not multipart.
        assertTrue(message.getMimeMessage().isMimeType("text/plain"));
        // The subject field wins over the Subject header from the header collection.
        assertEquals("Hi", message.getMimeMessage().getSubject());
        // Bcc recipients go into the envelope only, never into a header.
        assertNull(message.getMimeMessage().getHeader("Bcc"));
        // The bare message id is wrapped in angle brackets.
        assertEquals("<m2>", message.getMimeMessage().getMessageID());
        assertEquals("Mon, 2 Mar 2026 10:15:00 +0100", message.getMimeMessage().getHeader("Date", null));
    }

    private TestMessage proceed(TestMessage composed) {
        UserAttributes alice = UserAttributes.builder().email("alice@example.com").firstName("Alice")
                .lastName("Smith").build();
        // The directory query service knows one user, whose email equals the sender's, which gives
        // the template its names; the other services are passed as null or as the tester variants.
        return new RulesTesterService(new ContextAdapter(), settings, validLicense(),
                new RulesTesterDirectoryServiceCacheQueryService(new UsersAttributesList(List.of(alice)), null, null),
                null, new RulesTesterSendMessageService(sent::add), new RulesTesterProcessRunnerService(),
                new RulesTesterAttachmentSaverService(), new RulesTesterAttachmentLoaderService())
                .proceed(MessageFromTestMessageFactory.build(composed));
    }

    /**
     * Both tests use the same message, which differs only in the single three-byte PDF attachment.
     */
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
        // Group g is active, and rule r keeps processing after it matches, so the signature rules
        // still run.
        group(settings, "g", true, TestFixtures.policyRule("r", false,
                reqs(AnyOrAllType.ALL, new AttachmentsCountReqDesc(1, ComparisonType.GE)), actions));
    }

    private void signatureRule() {
        SignatureRule rule = new SignatureRule("sig rule");
        rule.setActive(true);
        // The template goes at the bottom, in the encoding taken from the message.
        rule.setTemplate(new TemplateReqDesc("sig", EncodingConvertType.ENCODING_FROM_MESSAGE),
                new TemplatePosition(TemplatePositionType.BOTTOM, null));
        settings.getSignatureRules().getActions().add(rule);
    }

    private static String header(TestMessage message, String name) {
        // Names are compared ignoring case; the first match's value is returned, or null when the
        // header is absent.
        return message.headerCollection().stream().filter(h -> h.getName().equalsIgnoreCase(name))
                .map(MimeHeader::getValue).findFirst().orElse(null);
    }

}
