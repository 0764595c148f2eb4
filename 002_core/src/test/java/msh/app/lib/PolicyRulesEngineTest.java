/*
 * Tests each policy rule action by running RulesEngine with stub services. Sending appends the
 * message to sent, and the process runner records the command and stdin and returns exitCode. Each
 * run() replaces the policy rules with one active group holding one rule with the given actions,
 * then passes a three-part message through a new engine. Tests check the block reason, trace,
 * envelope recipients, reparsed MIME, saved files, sent mail or recorded commands. JUnit creates a
 * new instance for each test by default, so the lists and settings start empty every time.
 */
package msh.app.lib;

import static msh.app.lib.TestFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.Part;
import jakarta.mail.internet.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import msh.app.lib.action.desc.*;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.attachments.AttachmentLoaderService;
import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.process.ProcessRunnerService;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.policyrules.PolicyRule;
import msh.app.lib.settings.policyrules.PolicyRules;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.lib.base.ContextAdapter;

class PolicyRulesEngineTest {

    private final List<MimeMessage> sent = new ArrayList<>();
    private final List<List<String>> commands = new ArrayList<>();
    private final List<byte[]> stdins = new ArrayList<>();
    private final ContextAdapter context = new ContextAdapter();
    private final PostfixMilterSettings settings = emptySettings();
    /**
     * Returned by the stub runner; it stays 0 until a test sets a non-zero value to take the
     * failure path.
     */
    private int exitCode;

    PolicyRulesEngineTest() {
        // The cast picks the functional interface for the method reference, so every send lands in
        // sent.
        context.put(SendMessageService.class, (SendMessageService) sent::add);
        context.put(ProcessRunnerService.class, (ProcessRunnerService) (command, stdin) -> {
            commands.add(command);
            stdins.add(stdin);
            return exitCode;
        });
    }

    @Test
    void blockStopsLaterActionsAndRules() throws Exception {
        // The block in the first rule stops both its own later rewrite and the second rule, so the
        // subject stays "Report".
        group(settings, "g", true, rule(false, new BlockMessageActionDesc("Spam"), new RewriteSubjectActionDesc("x")),
                rule(false, new RewriteSubjectActionDesc("y")));
        Message message = proceed(mixedMessage());
        assertEquals("Spam", message.getBlockReason());
        assertEquals("Report", message.getMimeMessage().getSubject());
    }

    @Test
    void groupsAndRulesRunInOrderSkippingInactiveGroupsAndStoppingAfterStopRule() throws Exception {
        group(settings, "a", true, rule(false, prefix("1")), rule(false, prefix("2")));
        group(settings, "off", false, rule(false, prefix("X")));
        group(settings, "b", true, rule(true, prefix("4")), rule(false, prefix("5")));
        group(settings, "c", true, rule(false, prefix("6")));
        // "1" then "2" gives "21Report". The inactive group is skipped. The stop rule in b adds
        // "4" to make "421Report", then ends all processing, so "5" and group c never run.
        assertEquals("421Report", proceed(mixedMessage()).getMimeMessage().getSubject());
    }

    @Test
    void modifiesAndRewritesSubjectKeepingMessageId() throws Exception {
        MimeMessage original = mixedMessage();
        // ModifySubjectActionDesc prepends its first argument. The Message-ID must survive even
        // though the message is rebuilt.
        MimeMessage result = reparse(run(original, new ModifySubjectActionDesc("[EXT] ", null)));
        assertEquals("[EXT] Report", result.getSubject());
        assertEquals(original.getMessageID(), result.getMessageID());
        // A non-ASCII subject must come back unchanged after encoding and reparsing.
        assertEquals("Über uns", reparse(run(original, new RewriteSubjectActionDesc("Über uns"))).getSubject());
    }

    @Test
    void changesEnvelopeRecipientsAndMovesHeaderRecipientsToBcc() throws Exception {
        // Adding "BOB" does not duplicate the existing lower-case recipient, and removal ignores
        // case. Starting from two recipients, that leaves the two shown, lower case, in this
        // order.
        Message message = run(new AddRecipientActionDesc("dave@example.org"),
                new AddRecipientActionDesc("BOB@example.org"), new RemoveRecipientActionDesc("Carol@Example.ORG"),
                new MoveAllRecipientsToBccActionDesc());
        assertEquals(List.of("bob@example.org", "dave@example.org"),
                message.getRecipients().stream().map(InternetAddress::getAddress).toList());
        MimeMessage result = reparse(message);
        // After the move to Bcc, the visible To and Cc headers are gone.
        assertNull(result.getHeader("To"));
        assertNull(result.getHeader("Cc"));
    }

    @Test
    void removesAttachmentsByNameTypeSizeAndAll() throws Exception {
        // "*.PD?" matches report.pdf regardless of case, with ? standing for one character.
        assertEquals(List.of("notes.txt"), attachmentNames(run(new RemoveAttachmentsByNameActionDesc("*.PD?"))));
        // Type matching ignores case, so "TEXT/plain" removes notes.txt.
        assertEquals(List.of("report.pdf"), attachmentNames(run(new RemoveAttachmentsByTypeActionDesc("TEXT/plain"))));
        // report.pdf has 3000 bytes, which is over 2 KB, so it goes; notes.txt, at 10 bytes,
        // stays.
        assertEquals(List.of("notes.txt"), attachmentNames(run(new RemoveAttachmentsBySizeActionDesc(2, SizeUnit.KB))));
        MimeMessage stripped = reparse(run(new StripAttachmentsActionDesc()));
        assertEquals(List.of(), attachmentNames(MimeParts.attachments(stripped)));
        // Stripping removes only the attachments; the text part survives.
        assertEquals("Hello Bob", MimeParts.plainText(stripped).strip());
    }

    @Test
    void compressesAttachmentsIntoOneZip() throws Exception {
        // An empty name gives the default archive name "attachments.zip".
        MimeMessage result = reparse(run(new CompressAttachmentsActionDesc("")));
        List<Part> attachments = MimeParts.attachments(result);
        assertEquals(List.of("attachments.zip"), attachmentNames(attachments));
        assertTrue(attachments.getFirst().isMimeType("application/zip"));
        Map<String, Integer> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(attachments.getFirst().getInputStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes().length);
            }
        }
        // Each entry keeps its original name and full decoded size.
        assertEquals(Map.of("report.pdf", 3000, "notes.txt", 10), entries);
        assertEquals("Hello Bob", MimeParts.plainText(result).strip());
    }

    @Test
    void savesAttachmentsWithoutOverwriting(@TempDir Path folder) throws Exception {
        // A file named notes.txt already exists, so the saved copy must take the next free name,
        // "notes (1).txt", and leave the old one untouched.
        Files.writeString(folder.resolve("notes.txt"), "older");
        run(new SaveAttachmentsActionDesc(folder.toString()));
        assertEquals(3000, Files.size(folder.resolve("report.pdf")));
        assertEquals("older", Files.readString(folder.resolve("notes.txt")));
        assertEquals("some notes", Files.readString(folder.resolve("notes (1).txt")));
    }

    @Test
    void addsStoredAttachmentAndLoadedFile() throws Exception {
        // Stored under id "a1"; the first argument of AttachAddActionDesc selects it.
        settings.getAttachmentsDescCollection().putAttachment(StoredAttachment.builder().id("a1").name("Terms")
                .fileName("terms.pdf").contentType("application/pdf").content(new byte[] {1, 2, 3}).build());
        // The stored attachment is appended after the two existing ones.
        assertEquals(List.of("report.pdf", "notes.txt", "terms.pdf"),
                attachmentNames(run(new AttachAddActionDesc("a1", null))));

        // The loader stub returns bytes only for this exact path and null for any other.
        context.put(AttachmentLoaderService.class, (AttachmentLoaderService) file ->
                file.equals(Path.of("/data/price list.csv")) ? "a;b".getBytes(StandardCharsets.UTF_8) : null);
        MimeMessage result = reparse(run(parse("Subject: Plain\n\nJust text"),
                new AttachAddActionDesc("", "/data/price list.csv")));
        // A single-part message is turned into multipart/mixed, with the original text first and
        // the file after it.
        assertTrue(result.isMimeType("multipart/mixed"));
        MimeMultipart mixed = (MimeMultipart) result.getContent();
        assertEquals("Just text", mixed.getBodyPart(0).getContent());
        assertEquals("price list.csv", mixed.getBodyPart(1).getFileName());
        assertEquals("a;b", new String(mixed.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void addsModifiesAndRemovesHeaders() throws Exception {
        // ModifyHeader replaces the existing X-Tag and creates X-Level, which is absent.
        // RemoveHeaders matches the name regardless of case and removes both X-Remove lines.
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
        // With the first argument empty, the new message is sent from the original's sender.
        // Placeholders in the subject and template are filled from the original message.
        Message message = run(new NewMessageActionDesc("", "admin@example.com", "Notice: {{subject}}", "t1",
                ContentFormatType.TEXT));
        MimeMessage mail = sent.getFirst();
        assertEquals("alice@example.com", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("admin@example.com", mail.getHeader("To", null));
        assertEquals("Notice: Report", mail.getSubject());
        assertEquals("alice@example.com sent: Report", mail.getContent());
        assertEquals(1, sent.size());
        // Sending a new message must not block the original.
        assertFalse(message.isBlocked());
    }

    @Test
    void forwardsMessageAsAttachedOriginal() throws Exception {
        run(new ForwardMessageActionDesc("archive@example.com"));
        MimeMessage mail = sent.getFirst();
        assertEquals(1, sent.size());
        assertEquals("alice@example.com", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("archive@example.com", mail.getHeader("To", null));
        assertEquals("Fwd: Report", mail.getSubject());
        // The forward's first part is the whole original as message/rfc822, still carrying its two
        // attachments.
        Part attached = ((MimeMultipart) reparse(mail).getContent()).getBodyPart(0);
        assertTrue(attached.isMimeType("message/rfc822"));
        assertEquals(2, MimeParts.attachments((MimeMessage) attached.getContent()).size());
    }

    @Test
    void runsExecutableWithTheMessageOnStdin() throws Exception {
        // The argument string is trimmed and split on runs of whitespace, so " -q  --all " gives
        // two tokens.
        Message message = run(new RunExecutableActionDesc("/opt/scan", " -q  --all "));
        assertEquals(List.of(List.of("/opt/scan", "-q", "--all")), commands);
        // The process receives the raw message on stdin.
        assertTrue(new String(stdins.getFirst(), StandardCharsets.UTF_8).contains("Subject: Report"));
        assertTrue(message.getTrace().contains("RunExecutable done."), message.getTrace());

        exitCode = 3;
        // A non-zero exit code is reported as a failure, and null arguments give just the
        // executable.
        assertTrue(run(new RunExecutableActionDesc("/opt/scan", null)).getTrace().contains("RunExecutable failed."));
    }

    private Message run(IActionDesc... actions) throws Exception {
        return run(mixedMessage(), actions);
    }

    /** Runs the actions as the one rule of the one group. */
    private Message run(MimeMessage mime, IActionDesc... actions) throws Exception {
        // The reset keeps rules from piling up when one test calls run() more than once, as
        // addsStoredAttachmentAndLoadedFile does.
        settings.setPolicyRules(new PolicyRules());
        group(settings, "g", true, rule(false, actions));
        return proceed(mime);
    }

    private Message proceed(MimeMessage mime) throws Exception {
        // The envelope has one sender and two recipients, matching the To and Cc headers of
        // mixedMessage().
        Message message = message(mime, "alice@example.com", "bob@example.org", "carol@example.org");
        new RulesEngine(context, settings, validLicense()).proceed(message);
        return message;
    }

    private static PolicyRule rule(boolean stop, IActionDesc... actions) {
        return policyRule("r", stop, null, actions);
    }

    private static ModifySubjectActionDesc prefix(String prefix) {
        // The empty second argument is the one prefix() always passes, for every use here.
        return new ModifySubjectActionDesc(prefix, "");
    }

    /** A text part, report.pdf (3000 zero bytes) and notes.txt (10 bytes). */
    private static MimeMessage mixedMessage() throws Exception {
        // The first part has no headers, so it defaults to text/plain. Base64 turns every 4
        // characters into 3 bytes, so 4000 characters decode to 3000 bytes.
        return parse("""
                From: Alice <alice@example.com>
                To: bob@example.org
                Cc: carol@example.org
                Subject: Report
                Message-ID: <report-1@example.com>
                X-Tag: old
                X-Remove: 1
                X-Remove: 2
                Content-Type: multipart/mixed; boundary=b

                --b

                Hello Bob
                --b
                Content-Type: application/pdf
                Content-Disposition: attachment; filename=report.pdf
                Content-Transfer-Encoding: base64

                %s
                --b
                Content-Type: text/plain
                Content-Disposition: attachment; filename=notes.txt

                some notes
                --b--
                """.formatted("A".repeat(4000)));
    }

    /**
     * Reparses the result so the names come from the serialized MIME, not from in-memory parts.
     */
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
