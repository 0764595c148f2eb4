package msh.app.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.protector.ThresholdStorage;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.sendmessage.SmtpSendMessageService;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRules;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;
import msh.lib.base.IntervalUnitType;

class AutoresponderEngineTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    private final ContextAdapter context = new ContextAdapter();

    @Test
    void matchingRuleSendsOneReplyWithSubjectSenderHeadersAndAttachment() throws Exception {
        context.put(SendMessageService.class, new SmtpSendMessageService());
        Message message = message("");

        new RulesEngine(context, settings(new MessageCountProtectionReqDesc(false, 0, 1, IntervalUnitType.DAY)),
                license()).proceed(message);

        assertTrue(message.getTrace().contains("Autoresponder rule 'Away': reply sent."), message.getTrace());
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        MimeMessage reply = received[0];
        assertEquals("Away: Question", reply.getSubject());
        assertEquals("bob@example.com", ((InternetAddress) reply.getFrom()[0]).getAddress());
        assertEquals("alice@example.org", ((InternetAddress) reply.getRecipients(MimeMessage.RecipientType.TO)[0])
                .getAddress());
        assertEquals("vacation", reply.getHeader("X-Reason", null));
        assertEquals("auto-replied", reply.getHeader("Auto-Submitted", null));
        assertEquals("<orig-1@example.org>", reply.getHeader("In-Reply-To", null));

        MimeMultipart parts = (MimeMultipart) reply.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("Hello alice@example.org, about Question.", parts.getBodyPart(0).getContent().toString().trim());
        Part attachment = parts.getBodyPart(1);
        assertEquals("terms.txt", attachment.getFileName());
        assertEquals("the terms", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void protectionOnePerDayRepliesOnceToTheSameSender() throws Exception {
        context.put(SendMessageService.class, new SmtpSendMessageService());
        context.put(ThresholdProtector.class, new ThresholdProtector(context, new MemoryStorage()));
        PostfixMilterSettings settings = settings(new MessageCountProtectionReqDesc(true, 1, 1, IntervalUnitType.DAY));

        new RulesEngine(context, settings, license()).proceed(message(""));
        Message second = message("");
        new RulesEngine(context, settings, license()).proceed(second);

        assertTrue(second.getTrace().contains("Autoresponder rule 'Away': no reply sent."), second.getTrace());
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void automaticAndBulkMessagesGetNoReply() throws Exception {
        context.put(SendMessageService.class, new SmtpSendMessageService());
        PostfixMilterSettings settings = settings(new MessageCountProtectionReqDesc(false, 0, 1, IntervalUnitType.DAY));

        for (String headers : List.of("Auto-Submitted: auto-replied\r\n", "Precedence: bulk\r\n")) {
            new RulesEngine(context, settings, license()).proceed(message(headers));
        }
        MimeMessage bounce = message("").getMimeMessage();
        new RulesEngine(context, settings, license()).proceed(new Message(bounce, null,
                List.of(new InternetAddress("bob@example.com"))));

        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    private static Message message(String extraHeaders) throws Exception {
        String raw = "From: Alice <alice@example.org>\r\n"
                + "To: bob@example.com\r\n"
                + "Subject: Question\r\n"
                + "Message-ID: <orig-1@example.org>\r\n"
                + extraHeaders
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "\r\n"
                + "Are you there?\r\n";
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
        return new Message(mime, new InternetAddress("alice@example.org"),
                List.of(new InternetAddress("bob@example.com")));
    }

    private static PostfixMilterSettings settings(MessageCountProtectionReqDesc protection) {
        TemplateCollection templates = new TemplateCollection();
        templates.putTemplate(Template.builder().id("t1").name("Away")
                .text(Template.TemplateBody.builder().id("x")
                        .content("Hello {{sender_email}}, about {{subject}}.").build())
                .build());
        StoredAttachmentCollection attachments = new StoredAttachmentCollection();
        attachments.putAttachment(StoredAttachment.builder().id("a1").name("Terms").fileName("stored.txt")
                .contentType("text/plain").content("the terms".getBytes(StandardCharsets.UTF_8)).build());

        AutoreplyMessageActionDesc reply = new AutoreplyMessageActionDesc();
        reply.setTemplateId("t1");
        reply.setFormat(ContentFormatType.TEXT);
        reply.setSubjectUseType(AutoreplySubjectUseType.PREPEND_TO_ORIGINAL_SUBJECT);
        reply.setSubjectPrepend("Away: ");
        reply.setOriginalMessageAttach(OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL);
        reply.setAutoreplySenderIsFrom(AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT);
        reply.setAutoreplySendSeveral(AutoreplySendSeveralType.SEND_SEVERAL);
        reply.setProtection(protection);
        reply.setHeaders(new MimeHeaderCollection(List.of(MimeHeader.of("X-Reason", "vacation"))));
        FileCollection files = new FileCollection();
        files.add(new MilterFile("a1", "terms.txt"));
        reply.setAttachments(files);
        AutoresponderRule rule = new AutoresponderRule("Away");
        rule.setId("r1");
        rule.setActive(true);
        rule.setAutoreplyMessageAction(reply);
        AutoresponderRules rules = new AutoresponderRules();
        rules.getActions().add(rule);

        PostfixMilterSettings settings = new PostfixMilterSettings();
        settings.setServerConfig(ServerConfig.builder().smtpHost(greenMail.getSmtp().getBindTo())
                .smtpPort(greenMail.getSmtp().getPort()).build());
        settings.setTemplatesDescCollection(templates);
        settings.setAttachmentsDescCollection(attachments);
        settings.setPolicyRules(new PolicyRules());
        settings.setSignatureRules(new SignatureRules());
        settings.setDisclaimerRules(new DisclaimerRules());
        settings.setAutoresponderRules(rules);
        return settings;
    }

    private static License license() {
        License license = new License();
        license.setLicenseValid(new LicenseValid(true, null));
        return license;
    }

    /** Keeps the saved counters in memory. */
    private static class MemoryStorage implements ThresholdStorage {

        private ThresholdEntries saved = new ThresholdEntries();

        @Override
        public void save(ThresholdEntries thresholdEntries) {
            saved = thresholdEntries;
        }

        @Override
        public ThresholdEntries load() {
            return saved;
        }

    }

}
