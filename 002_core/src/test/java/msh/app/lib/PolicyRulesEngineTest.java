package msh.app.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AddHeaderActionDesc;
import msh.app.lib.action.desc.AddRecipientActionDesc;
import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.desc.CompressAttachmentsActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.desc.ModifyHeaderActionDesc;
import msh.app.lib.action.desc.ModifySubjectActionDesc;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.desc.RemoveAttachmentsByNameActionDesc;
import msh.app.lib.action.desc.RemoveAttachmentsBySizeActionDesc;
import msh.app.lib.action.desc.RemoveAttachmentsByTypeActionDesc;
import msh.app.lib.action.desc.RemoveHeadersActionDesc;
import msh.app.lib.action.desc.RemoveRecipientActionDesc;
import msh.app.lib.action.desc.RewriteSubjectActionDesc;
import msh.app.lib.action.desc.RunExecutableActionDesc;
import msh.app.lib.action.desc.SaveAttachmentsActionDesc;
import msh.app.lib.action.desc.StripAttachmentsActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.attachments.AttachmentLoaderService;
import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.license.LicenseType;
import msh.app.lib.process.ProcessRunnerService;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRule;
import msh.app.lib.settings.policyrules.PolicyRuleGroup;
import msh.app.lib.settings.policyrules.PolicyRules;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;

class PolicyRulesEngineTest {

    private static final Session SESSION = Session.getInstance(new Properties());

    private final List<MimeMessage> sent = new ArrayList<>();
    private final List<List<String>> commands = new ArrayList<>();
    private final List<byte[]> stdins = new ArrayList<>();
    private final ContextAdapter context = new ContextAdapter();
    private final PostfixMilterSettings settings = new PostfixMilterSettings();
    private int exitCode;

    PolicyRulesEngineTest() {
        context.put(SendMessageService.class, (SendMessageService) sent::add);
        context.put(ProcessRunnerService.class, (ProcessRunnerService) (command, stdin) -> {
            commands.add(command);
            stdins.add(stdin);
            return exitCode;
        });
        settings.setTemplatesDescCollection(new TemplateCollection());
        settings.setAttachmentsDescCollection(new StoredAttachmentCollection());
        settings.setPolicyRules(new PolicyRules());
        settings.setSignatureRules(new SignatureRules());
        settings.setDisclaimerRules(new DisclaimerRules());
        settings.setAutoresponderRules(new AutoresponderRules());
    }

    @Test
    void blockStopsLaterActionsAndRules() throws Exception {
        group("g", true, rule("r1", false, new BlockMessageActionDesc("Spam"), new RewriteSubjectActionDesc("x")),
                rule("r2", false, new RewriteSubjectActionDesc("y")));
        Message message = proceed(mixedMessage());
        assertTrue(message.isBlocked());
        assertEquals("Spam", message.getBlockReason());
        assertEquals("Report", message.getMimeMessage().getSubject());
    }

    @Test
    void groupsAndRulesRunInOrderSkippingInactiveGroupsAndStoppingAfterStopRule() throws Exception {
        group("a", true, rule("r1", false, prefix("1")), rule("r2", false, prefix("2")));
        group("off", false, rule("r3", false, prefix("X")));
        group("b", true, rule("r4", true, prefix("4")), rule("r5", false, prefix("5")));
        group("c", true, rule("r6", false, prefix("6")));
        assertEquals("421Report", proceed(mixedMessage()).getMimeMessage().getSubject());
    }

    @Test
    void modifiesAndRewritesSubjectKeepingMessageId() throws Exception {
        MimeMessage original = mixedMessage();
        only(new ModifySubjectActionDesc("[EXT] ", null));
        Message message = proceed(original);
        assertEquals("[EXT] Report", reparse(message).getSubject());
        assertEquals(original.getMessageID(), reparse(message).getMessageID());

        only(new RewriteSubjectActionDesc("Über uns"));
        assertEquals("Über uns", reparse(proceed(original)).getSubject());
    }

    @Test
    void changesEnvelopeRecipientsAndMovesHeaderRecipientsToBcc() throws Exception {
        group("g", true, rule("r", false, new AddRecipientActionDesc("dave@example.org"),
                new AddRecipientActionDesc("BOB@example.org"), new RemoveRecipientActionDesc("Carol@Example.ORG"),
                new MoveAllRecipientsToBccActionDesc()));
        Message message = proceed(mixedMessage());
        assertEquals(List.of("bob@example.org", "dave@example.org"),
                message.getRecipients().stream().map(InternetAddress::getAddress).toList());
        MimeMessage result = reparse(message);
        assertNull(result.getHeader("To"));
        assertNull(result.getHeader("Cc"));
    }

    @Test
    void removesAttachmentsByNameTypeSizeAndAll() throws Exception {
        assertEquals(List.of("notes.txt"), attachmentNames(run(new RemoveAttachmentsByNameActionDesc("*.PD?"))));
        assertEquals(List.of("report.pdf"), attachmentNames(run(new RemoveAttachmentsByTypeActionDesc("TEXT/plain"))));
        assertEquals(List.of("notes.txt"), attachmentNames(run(new RemoveAttachmentsBySizeActionDesc(2, SizeUnit.KB))));
        Message stripped = run(new StripAttachmentsActionDesc());
        assertEquals(List.of(), attachmentNames(stripped));
        assertEquals("Hello Bob", MimeParts.plainText(reparse(stripped)).strip());
    }

    @Test
    void compressesAttachmentsIntoOneZip() throws Exception {
        MimeMessage result = reparse(run(new CompressAttachmentsActionDesc("")));
        List<Part> attachments = MimeParts.attachments(result);
        assertEquals(List.of("attachments.zip"), attachmentNames(attachments));
        assertTrue(attachments.getFirst().isMimeType("application/zip"));
        Map<String, Integer> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(attachments.getFirst().getInputStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes().length);
            }
        }
        assertEquals(Map.of("report.pdf", 3000, "notes.txt", 10), entries);
        assertEquals("Hello Bob", MimeParts.plainText(result).strip());
    }

    @Test
    void savesAttachmentsWithoutOverwriting(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("saved");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("notes.txt"), "older");
        run(new SaveAttachmentsActionDesc(folder.toString()));
        assertEquals(3000, Files.size(folder.resolve("report.pdf")));
        assertEquals("older", Files.readString(folder.resolve("notes.txt")));
        assertEquals("some notes", Files.readString(folder.resolve("notes (1).txt")));
    }

    @Test
    void addsStoredAttachmentAndLoadedFile() throws Exception {
        settings.getAttachmentsDescCollection().putAttachment(StoredAttachment.builder().id("a1").name("Terms")
                .fileName("terms.pdf").contentType("application/pdf").content(new byte[] {1, 2, 3}).build());
        assertEquals(List.of("report.pdf", "notes.txt", "terms.pdf"),
                attachmentNames(run(new AttachAddActionDesc("a1", null))));

        context.put(AttachmentLoaderService.class, (AttachmentLoaderService) file ->
                file.equals(Path.of("/data/price list.csv")) ? "a;b".getBytes(StandardCharsets.UTF_8) : null);
        MimeMessage single = new MimeMessage(SESSION);
        single.setSubject("Plain");
        single.setText("Just text", "UTF-8");
        only(new AttachAddActionDesc("", "/data/price list.csv"));
        MimeMessage result = reparse(proceed(single));
        assertTrue(result.isMimeType("multipart/mixed"));
        MimeMultipart mixed = (MimeMultipart) result.getContent();
        assertEquals("Just text", mixed.getBodyPart(0).getContent());
        assertEquals("price list.csv", mixed.getBodyPart(1).getFileName());
        assertEquals("a;b", new String(mixed.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void addsModifiesAndRemovesHeaders() throws Exception {
        MimeMessage result = reparse(run(new AddHeaderActionDesc("X-Scanned", "yes"),
                new ModifyHeaderActionDesc("X-Tag", "new"), new ModifyHeaderActionDesc("X-Level", "2"),
                new RemoveHeadersActionDesc("x-remove")));
        assertArrayEquals(new String[] {"yes"}, result.getHeader("X-Scanned"));
        assertArrayEquals(new String[] {"new"}, result.getHeader("X-Tag"));
        assertArrayEquals(new String[] {"2"}, result.getHeader("X-Level"));
        assertNull(result.getHeader("X-Remove"));
    }

    @Test
    void sendsNewMessageFromTemplate() throws Exception {
        settings.getTemplatesDescCollection().putTemplate(Template.builder().id("t1").name("Notice")
                .text(Template.TemplateBody.builder().content("{{sender_email}} sent: {{subject}}").build()).build());
        Message message = run(new NewMessageActionDesc("", "admin@example.com", "Notice: {{subject}}", "t1",
                ContentFormatType.TEXT));
        assertEquals(1, sent.size());
        MimeMessage mail = sent.getFirst();
        assertEquals("alice@example.com", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("admin@example.com", mail.getHeader("To", null));
        assertEquals("Notice: Report", mail.getSubject());
        assertEquals("alice@example.com sent: Report", mail.getContent());
        assertFalse(message.isBlocked());
    }

    @Test
    void forwardsMessageAsAttachedOriginal() throws Exception {
        run(new ForwardMessageActionDesc("archive@example.com"));
        assertEquals(1, sent.size());
        MimeMessage mail = sent.getFirst();
        assertEquals("alice@example.com", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("archive@example.com", mail.getHeader("To", null));
        assertEquals("Fwd: Report", mail.getSubject());
        Part attached = ((MimeMultipart) reparse(mail).getContent()).getBodyPart(0);
        assertTrue(attached.isMimeType("message/rfc822"));
        assertEquals(2, MimeParts.attachments((MimeMessage) attached.getContent()).size());
    }

    @Test
    void runsExecutableWithTheMessageOnStdin() throws Exception {
        Message message = run(new RunExecutableActionDesc("/opt/scan", " -q  --all "));
        assertEquals(List.of(List.of("/opt/scan", "-q", "--all")), commands);
        assertTrue(new String(stdins.getFirst(), StandardCharsets.UTF_8).contains("Subject: Report"));
        assertTrue(message.getTrace().contains("RunExecutable done."), message.getTrace());

        exitCode = 3;
        assertTrue(run(new RunExecutableActionDesc("/opt/scan", null)).getTrace().contains("RunExecutable failed."));
    }

    // Helpers

    private Message run(IActionDesc... actions) throws Exception {
        only(actions);
        return proceed(mixedMessage());
    }

    /** One active group with one rule holding the actions, in place of the rules set before. */
    private void only(IActionDesc... actions) {
        settings.setPolicyRules(new PolicyRules());
        group("g", true, rule("r", false, actions));
    }

    private Message proceed(MimeMessage mime) throws Exception {
        Message message = new Message(mime, new InternetAddress("alice@example.com"),
                List.of(new InternetAddress("bob@example.org"), new InternetAddress("carol@example.org")));
        License license = new License();
        license.setLicenseValid(new LicenseValid(true, null));
        license.setLicenseType(LicenseType.FULL);
        new RulesEngine(context, settings, license).proceed(message);
        return message;
    }

    private void group(String name, boolean active, PolicyRule... rules) {
        PolicyRuleGroup group = new PolicyRuleGroup(name, name, active);
        group.getRules().addAll(Arrays.asList(rules));
        settings.getPolicyRules().getGroups().add(group);
    }

    private static PolicyRule rule(String name, boolean stop, IActionDesc... actions) {
        PolicyRule rule = new PolicyRule(name);
        rule.setActive(true);
        rule.setStopProcessing(stop);
        rule.setActions(new ActionDescCollection());
        rule.getActions().addAll(Arrays.asList(actions));
        return rule;
    }

    private static ModifySubjectActionDesc prefix(String prefix) {
        return new ModifySubjectActionDesc(prefix, "");
    }

    /** multipart/mixed: a text part, report.pdf (3000 bytes) and notes.txt (10 bytes), parsed as received. */
    private static MimeMessage mixedMessage() throws Exception {
        MimeMessage mime = new MimeMessage(SESSION);
        mime.setFrom("Alice <alice@example.com>");
        mime.setHeader("To", "bob@example.org");
        mime.setHeader("Cc", "carol@example.org");
        mime.setSubject("Report");
        mime.setHeader("X-Tag", "old");
        mime.addHeader("X-Remove", "1");
        mime.addHeader("X-Remove", "2");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Hello Bob", "UTF-8");
        mime.setContent(new MimeMultipart("mixed", text, attachment("report.pdf", "application/pdf", new byte[3000]),
                attachment("notes.txt", "text/plain", "some notes".getBytes(StandardCharsets.UTF_8))));
        mime.saveChanges();
        return reparse(mime);
    }

    private static MimeBodyPart attachment(String name, String type, byte[] content) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new jakarta.activation.DataHandler(new ByteArrayDataSource(content, type)));
        part.setFileName(name);
        return part;
    }

    private static MimeMessage reparse(Message message) throws Exception {
        return reparse(message.getMimeMessage());
    }

    private static MimeMessage reparse(MimeMessage mime) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mime.writeTo(out);
        return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
    }

    private static List<String> attachmentNames(Message message) throws Exception {
        return attachmentNames(MimeParts.attachments(reparse(message)));
    }

    private static List<String> attachmentNames(List<Part> parts) throws Exception {
        List<String> names = new ArrayList<>();
        for (Part part : parts) {
            names.add(part.getFileName());
        }
        return names;
    }

}
