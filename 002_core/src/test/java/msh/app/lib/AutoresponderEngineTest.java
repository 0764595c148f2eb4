/*
 * Tests autoreply rules end to end by running RulesEngine against an in-process GreenMail SMTP
 * server and reading what the server received. The constructor registers a real SMTP send service
 * and a directory lookup holding one user, so templates can fill in a first name. settings()
 * builds one active rule with a template, a stored attachment, an extra header and optional
 * once-a-day protection. proceed() then passes a fixed inbound message through a new engine. Tests
 * check both the message trace and the server's received messages.
 */
package msh.app.lib;

import static msh.app.lib.TestFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.protector.*;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.sendmessage.SmtpSendMessageService;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.templates.*;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.rulestester.RulesTesterDirectoryServiceCacheQueryService;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.ContextAdapter;
import msh.lib.base.IntervalUnitType;

class AutoresponderEngineTest {

    /**
     * Static so that settings() can read the server's bind address and dynamic port when it builds
     * the server config.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    private final ContextAdapter context = new ContextAdapter();

    /**
     * The context object is shared by every engine run within a test, so services put here, or
     * later by a test, persist across those runs.
     */
    AutoresponderEngineTest() {
        context.put(SendMessageService.class, new SmtpSendMessageService());
        // The stored address differs from the reply sender only in letter case, yet the first test
        // expects this user's first name in the body, so the lookup must match regardless of case.
        context.put(DirectoryServiceCacheQueryService.class, new RulesTesterDirectoryServiceCacheQueryService(
                new UsersAttributesList(List.of(UserAttributes.builder().email("Bob@example.com").firstName("Bob").build())),
                null, null));
    }

    @Test
    void matchingRuleSendsOneReplyWithSubjectSenderHeadersAndAttachment() throws Exception {
        // An empty extraHeaders gives a message with no automatic or bulk markers, so the rule is
        // free to reply.
        Message message = proceed(settings(false), "");

        assertTrue(message.getTrace().contains("Autoresponder rule 'Away': reply sent."), message.getTrace());
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        MimeMessage reply = received[0];
        // PREPEND_TO_ORIGINAL_SUBJECT with "Away: " and the original "Question" gives "Away:
        // Question".
        assertEquals("Away: Question", reply.getSubject());
        // With SENDER_IS_MESSAGE_RECIPIENT, the reply comes from the envelope recipient passed to
        // proceed(), in its lower-case form.
        assertEquals("bob@example.com", ((InternetAddress) reply.getFrom()[0]).getAddress());
        assertEquals("alice@example.org", ((InternetAddress) reply.getRecipients(MimeMessage.RecipientType.TO)[0])
                .getAddress());
        assertEquals("vacation", reply.getHeader("X-Reason", null));
        assertEquals("auto-replied", reply.getHeader("Auto-Submitted", null));
        // In-Reply-To carries the original Message-ID, which links the reply to the message it
        // answers.
        assertEquals("<orig-1@example.org>", reply.getHeader("In-Reply-To", null));

        MimeMultipart parts = (MimeMultipart) reply.getContent();
        // There are two parts, the rendered text and the stored attachment; the original is left
        // out because of DO_NOT_ATTACH_ORIGINAL.
        assertEquals(2, parts.getCount());
        // sender_email comes from the original From, subject from its Subject, and first_name from
        // the directory entry.
        assertEquals("Hello alice@example.org, about Question. Bob", parts.getBodyPart(0).getContent().toString().trim());
        Part attachment = parts.getBodyPart(1);
        // The attachment takes its file name from the MilterFile entry, not from the stored
        // "stored.txt".
        assertEquals("terms.txt", attachment.getFileName());
        assertEquals("the terms", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void protectionOnePerDayRepliesOnceToTheSameSender() throws Exception {
        // In-memory storage: load starts empty and save discards its input, so the protector's
        // counts last only for this test.
        context.put(ThresholdProtector.class, new ThresholdProtector(context, new ThresholdStorage() {
            public void save(ThresholdEntries entries) {}
            public ThresholdEntries load() { return new ThresholdEntries(); }
        }));
        PostfixMilterSettings settings = settings(true);

        proceed(settings, "");
        // The second run uses the same context, and therefore the same protector, so it sees a
        // second message from the same sender within the day and goes over the one-reply limit.
        Message second = proceed(settings, "");

        assertTrue(second.getTrace().contains("Autoresponder rule 'Away': no reply sent."), second.getTrace());
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void automaticAndBulkMessagesAndBouncesGetNoReply() throws Exception {
        PostfixMilterSettings settings = settings(false);
        // The Auto-Submitted and Precedence: bulk headers each mark a message that must not get an
        // autoreply.
        proceed(settings, "Auto-Submitted: auto-replied\n");
        proceed(settings, "Precedence: bulk\n");
        // A null envelope sender stands for a bounce here, so there is no sender to reply to.
        new RulesEngine(context, settings, validLicense()).proceed(new Message(mime(""), null,
                List.of(new InternetAddress("bob@example.com"))));

        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    private Message proceed(PostfixMilterSettings settings, String extraHeaders) throws Exception {
        // Builds a Message with the envelope sender followed by one envelope recipient.
        Message message = message(mime(extraHeaders), "alice@example.org", "bob@example.com");
        new RulesEngine(context, settings, validLicense()).proceed(message);
        return message;
    }

    /**
     * The blank line after extraHeaders ends the header block, so each extra header must end with
     * its own newline.
     */
    private static MimeMessage mime(String extraHeaders) throws Exception {
        return parse("From: Alice <alice@example.org>\nTo: bob@example.com\nSubject: Question\n"
                + "Message-ID: <orig-1@example.org>\n" + extraHeaders + "\nAre you there?\n");
    }

    /** One autoresponder rule; with protection, at most one reply a day to a sender. */
    private static PostfixMilterSettings settings(boolean protection) {
        PostfixMilterSettings settings = emptySettings();
        // Points the engine's SMTP delivery at the GreenMail server.
        settings.setServerConfig(ServerConfig.builder().smtpHost(greenMail.getSmtp().getBindTo())
                .smtpPort(greenMail.getSmtp().getPort()).build());
        settings.getTemplatesDescCollection().putTemplate(Template.builder().id("t1").name("Away")
                .text(Template.TemplateBody.builder().content("Hello {{sender_email}}, about {{subject}}. {{first_name}}").build())
                .build());
        // Registered under id "a1", which the rule's MilterFile refers to below.
        settings.getAttachmentsDescCollection().putAttachment(StoredAttachment.builder().id("a1").name("Terms")
                .fileName("stored.txt").contentType("text/plain").content("the terms".getBytes(StandardCharsets.UTF_8))
                .build());

        AutoreplyMessageActionDesc reply = new AutoreplyMessageActionDesc();
        reply.setTemplateId("t1");
        reply.setFormat(ContentFormatType.TEXT);
        reply.setSubjectUseType(AutoreplySubjectUseType.PREPEND_TO_ORIGINAL_SUBJECT);
        reply.setSubjectPrepend("Away: ");
        reply.setOriginalMessageAttach(OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL);
        reply.setAutoreplySenderIsFrom(AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT);
        reply.setAutoreplySendSeveral(AutoreplySendSeveralType.SEND_SEVERAL);
        // When protection is false, the protection is turned off, so repeated runs each send a
        // reply.
        reply.setProtection(new MessageCountProtectionReqDesc(protection, 1, 1, IntervalUnitType.DAY));
        // This header is copied onto the reply, as the first test checks.
        reply.setHeaders(new MimeHeaderCollection(List.of(MimeHeader.of("X-Reason", "vacation"))));
        reply.setAttachments(new FileCollection());
        reply.getAttachments().add(new MilterFile("a1", "terms.txt"));
        AutoresponderRule rule = new AutoresponderRule("Away");
        rule.setId("r1");
        rule.setActive(true);
        rule.setAutoreplyMessageAction(reply);
        settings.getAutoresponderRules().getActions().add(rule);
        return settings;
    }

}
