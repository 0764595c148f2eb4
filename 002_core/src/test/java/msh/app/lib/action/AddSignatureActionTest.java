package msh.app.lib.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.Message;
import msh.app.lib.TemplatePosition;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.SignaturePositionPatterns;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.ContextAdapter;

class AddSignatureActionTest {

    private final Session session = Session.getInstance(new Properties());

    @Test
    void insertsSignatureBeforeQuotedTextAndBeforeBodyEnd() throws Exception {
        ContextAdapter context = new ContextAdapter();
        context.put(DirectoryServiceCacheQueryService.class, new DirectoryServiceCacheQueryService() {
            @Override
            public UsersAttributesList getUsersAttributesList() {
                return new UsersAttributesList(List.of(
                        UserAttributes.builder().email("other@example.com").firstName("Other").build(),
                        UserAttributes.builder().email("John.Smith@example.com").firstName("John")
                                .lastName("Smith").jobTitle("R&D").build()));
            }

            @Override
            public GroupAttributesList getGroupAttributesList() {
                return new GroupAttributesList();
            }

            @Override
            public DomainAttributesList getDomainAttributesList() {
                return new DomainAttributesList();
            }
        });
        PostfixMilterSettings settings = new PostfixMilterSettings();
        settings.setSignaturePositionPatterns(new SignaturePositionPatterns(List.of("^On .* wrote:$"), List.of()));
        context.put(IPostfixMilterSettingsProvider.class, (IPostfixMilterSettingsProvider) () -> settings);

        TemplateCollection templates = new TemplateCollection();
        templates.putTemplate(Template.builder().id("t1").name("Signature")
                .text(Template.TemplateBody.builder().id("x")
                        .content("-- \n{{first_name}} {{last_name}}\n{{job_title}} {{unknown}}").build())
                .html(Template.TemplateBody.builder().id("h")
                        .content("<div class=\"sig\">{{first_name}} {{ last_name }}, {{job_title}}</div>").build())
                .build());

        MimeMessage original = buildMessage();
        Message message = new Message(original, new InternetAddress("john.smith@example.com"),
                List.of(new InternetAddress("bob@example.org")));
        AddSignatureActionDesc desc = new AddSignatureActionDesc("t1",
                new TemplatePosition(TemplatePositionType.BOTTOM, null), EncodingConvertType.ENCODING_FROM_MESSAGE);

        assertTrue(new AddSignatureAction(context, message, templates).proceed(desc));
        assertNotSame(original, message.getMimeMessage());

        // Serialise and parse again, as the milter would send it back.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.getMimeMessage().writeTo(out);
        MimeMessage result = new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
        assertEquals("<orig-123@example.com>", result.getMessageID());
        assertEquals("Re: Lunch", result.getSubject());

        MimeMultipart alternative = (MimeMultipart) result.getContent();
        assertEquals(2, alternative.getCount());
        String text = ((String) alternative.getBodyPart(0).getContent()).replace("\r\n", "\n");
        String html = (String) alternative.getBodyPart(1).getContent();

        assertEquals("Sounds good.\n\n-- \nJohn Smith\nR&D {{unknown}}\nOn Mon, 1 Jan 2024, Bob wrote:\n> Lunch?\n",
                text);
        assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
        assertTrue(html.contains("<div class=\"sig\">John Smith, R&amp;D</div></body>"), html);
        assertTrue(html.indexOf("<div class=\"sig\">") > html.indexOf("</blockquote>"), html);
    }

    @Test
    void unknownTemplateLeavesMessageAlone() throws Exception {
        ContextAdapter context = new ContextAdapter();
        MimeMessage original = buildMessage();
        Message message = new Message(original, new InternetAddress("john.smith@example.com"), List.of());
        AddSignatureActionDesc desc = new AddSignatureActionDesc("missing",
                new TemplatePosition(TemplatePositionType.TOP, null), EncodingConvertType.ENCODING_FROM_MESSAGE);

        assertFalse(new AddSignatureAction(context, message, new TemplateCollection()).proceed(desc));
        assertSame(original, message.getMimeMessage());
    }

    private MimeMessage buildMessage() throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("John Smith <john.smith@example.com>"));
        message.setRecipients(jakarta.mail.Message.RecipientType.TO, "bob@example.org");
        message.setSubject("Re: Lunch");

        MimeBodyPart text = new MimeBodyPart();
        text.setText("Sounds good.\r\n\r\nOn Mon, 1 Jan 2024, Bob wrote:\r\n> Lunch?\r\n", "us-ascii", "plain");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<html><head><title>x</title></head><body><p>Sounds good.</p>"
                + "<blockquote>Lunch?</blockquote></body></html>", "UTF-8", "html");
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(text);
        alternative.addBodyPart(html);
        message.setContent(alternative);
        message.saveChanges();
        message.setHeader("Message-ID", "<orig-123@example.com>");

        // Parse the bytes back so the action sees a message as received.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
    }

}
