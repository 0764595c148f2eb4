/*
 * run dispatches on the action's runtime type and turns every failure, including a thrown
 * exception, into false after logging it. Body and header changes go through edit, which works on
 * a copy and swaps it into the Message only when the change reports that it altered something.
 * Envelope recipient changes write straight to the Message's recipient list. Attachment removal,
 * compression and addition share one recursive remover and one helper that turns any message into
 * multipart/mixed. Saving, loading and program runs use the context's service when present and a
 * default otherwise; sending requires the context's SendMessageService.
 */
package msh.app.lib.action;

import jakarta.activation.DataHandler;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import msh.app.lib.Message;
import msh.app.lib.MimeCopies;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeParts;
import msh.app.lib.SizeUnit;
import msh.app.lib.action.desc.*;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.attachments.AttachmentLoaderService;
import msh.app.lib.attachments.AttachmentSaverService;
import msh.app.lib.attachments.FileAttachmentLoaderService;
import msh.app.lib.attachments.FileAttachmentSaverService;
import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.process.ProcessRunnerService;
import msh.app.lib.process.SystemProcessRunnerService;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

/**
 * Runs one action of a policy rule on a message: MIME edits on a copy that keeps the Message-ID, recipient edits on
 * the envelope; sending, programs and attachment files through the context's services, or the defaults.
 */
@Slf4j
public class PolicyActionRunner {

    private static final String DEFAULT_ZIP_NAME = "attachments.zip";
    private static final String UTF_8 = "UTF-8";
    /**
     * Backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and control
     * characters; each is replaced by an underscore.
     */
    private static final Pattern UNSAFE_FILE_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    private final IContext context;
    private final IPostfixMilterSettings settings;

    public PolicyActionRunner(IContext context, IPostfixMilterSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * @return true when the action ran, false when it failed (the failure is logged)
     */
    public boolean run(IActionDesc action, Message message) {
        try {
            // A null action throws inside the pattern switch and ends in the catch below as false.
            return switch (action) {
                case BlockMessageActionDesc a -> {
                    // Only marks the message; the rules engine checks the block after each action.
                    message.block(a.reason());
                    yield true;
                }
                // A null prefix, suffix or current subject counts as empty: prefix "[EXT] " on
                // "Hi" gives "[EXT] Hi".
                case ModifySubjectActionDesc a -> edit(message, copy -> setSubject(copy,
                        Objects.toString(a.prefix(), "") + Objects.toString(copy.getSubject(), "")
                                + Objects.toString(a.suffix(), "")));
                case RewriteSubjectActionDesc a -> edit(message, copy -> setSubject(copy, a.subject()));
                // Recipient changes touch only the envelope; the To and Cc headers are left as
                // they are.
                case AddRecipientActionDesc a -> addRecipient(a.address(), message);
                case RemoveRecipientActionDesc a -> removeRecipient(a.address(), message);
                case MoveAllRecipientsToBccActionDesc a -> edit(message, copy -> {
                    // The envelope keeps every recipient, so those of To and Cc become blind copies.
                    copy.removeHeader("To");
                    copy.removeHeader("Cc");
                    return true;
                });
                case RemoveAttachmentsByNameActionDesc a -> removeAttachments(message, byName(a.pattern()));
                case RemoveAttachmentsByTypeActionDesc a -> removeAttachments(message, byType(a.contentType()));
                case RemoveAttachmentsBySizeActionDesc a -> removeAttachments(message, bySize(a.size(), a.sizeUnit()));
                // Every attachment at any depth is removed, whatever its name, type or size.
                case StripAttachmentsActionDesc a -> removeAttachments(message, part -> true);
                case CompressAttachmentsActionDesc a -> compressAttachments(a.zipFileName(), message);
                case SaveAttachmentsActionDesc a -> saveAttachments(a.folder(), message);
                case AttachAddActionDesc a -> addAttachment(a, message);
                case AddHeaderActionDesc a -> edit(message, copy -> {
                    // addHeader keeps existing headers of that name, while setHeader below
                    // replaces them all and removeHeader drops every one.
                    copy.addHeader(required(a.name(), "header name"), MimeHeader.encode(a.name(), a.value()));
                    return true;
                });
                case ModifyHeaderActionDesc a -> edit(message, copy -> {
                    copy.setHeader(required(a.name(), "header name"), MimeHeader.encode(a.name(), a.value()));
                    return true;
                });
                case RemoveHeadersActionDesc a -> edit(message, copy -> {
                    copy.removeHeader(required(a.name(), "header name"));
                    return true;
                });
                case NewMessageActionDesc a -> newMessage(a, message);
                case ForwardMessageActionDesc a -> forwardMessage(a.to(), message);
                case RunExecutableActionDesc a -> runExecutable(a, message);
                // Action types without a case are logged and counted as failed.
                default -> {
                    log.warn("Policy action {} is not known.", action.getClass().getSimpleName());
                    yield false;
                }
            };
        } catch (Exception e) {
            log.error("Policy action {} failed: {}", Objects.isNull(action) ? null : action.getClass().getSimpleName(),
                    e.getMessage(), e);
            return false;
        }
    }

    private static boolean edit(Message message, MimeEdit edit) throws Exception {
        // The live message is untouched until the edit has succeeded, so an exception leaves it as
        // it was.
        MimeMessage copy = MimeCopies.copy(message.getMimeMessage());
        // A change that reports nothing altered is dropped without saving. The result is still
        // true, so removing attachments that match nothing counts as done.
        if (edit.apply(copy)) {
            copy.saveChanges();
            message.replaceMimeMessage(copy);
        }
        return true;
    }

    private static boolean setSubject(MimeMessage copy, String subject) throws MessagingException {
        copy.setSubject(Objects.toString(subject, ""), UTF_8);
        return true;
    }

    private static boolean addRecipient(String address, Message message) throws AddressException {
        // Parsed strictly; an address already present, compared by address only and ignoring case,
        // is not added twice.
        InternetAddress added = new InternetAddress(required(address, "address").trim(), true);
        if (message.getRecipients().stream().noneMatch(r -> sameAddress(r, added))) {
            message.getRecipients().add(added);
        }
        return true;
    }

    private static boolean removeRecipient(String address, Message message) throws AddressException {
        // Every envelope recipient with that address, ignoring case, is removed; finding no match
        // still counts as success.
        InternetAddress removed = new InternetAddress(required(address, "address").trim());
        message.getRecipients().removeIf(r -> sameAddress(r, removed));
        return true;
    }

    private static boolean sameAddress(InternetAddress a, InternetAddress b) {
        return Objects.nonNull(a) && StringUtils.equalsIgnoreCase(a.getAddress(), b.getAddress());
    }

    /** Case-insensitive wildcard ({@code *}, {@code ?}) on the attachment's file name. */
    private static PartFilter byName(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : Objects.toString(pattern, "").trim().toCharArray()) {
            // Wildcards become regex and every other character is quoted. "*.pdf" matches
            // "Report.PDF" but not "a.pdf.txt", since the whole name must match.
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern compiled = Pattern.compile(regex.toString(),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
        return part -> {
            String name = MimeParts.fileName(part);
            // Parts without a file name never match.
            return Objects.nonNull(name) && compiled.matcher(name).matches();
        };
    }

    /** The attachment's MIME type, without parameters, equals or starts with the given one, ignoring case. */
    private static PartFilter byType(String contentType) {
        String wanted = baseType(contentType);
        // An empty wanted type matches nothing. "image" matches "image/png; name=x" through the
        // prefix test, and "image/png" matches exactly.
        return part -> !wanted.isEmpty() && baseType(part.getContentType()).startsWith(wanted);
    }

    private static String baseType(String contentType) {
        return StringUtils.substringBefore(Objects.toString(contentType, ""), ";").trim().toLowerCase(Locale.ROOT);
    }

    private static PartFilter bySize(long size, SizeUnit unit) {
        // A null unit means bytes.
        long limit = Optional.ofNullable(unit).orElse(SizeUnit.B).toBytes(size);
        // The test is strictly larger. With 1 KB the limit is 1024, so a 1024-byte part stays and
        // a 1025-byte part goes; the size is that of the decoded content.
        return part -> MimeParts.bytes(part).length > limit;
    }

    private static boolean removeAttachments(Message message, PartFilter filter) throws Exception {
        return edit(message, copy -> !remove(copy, filter).isEmpty());
    }

    /** Removes the accepted attachments at any depth; returns them in message order. */
    private static List<Part> remove(Part part, PartFilter filter) throws Exception {
        List<Part> removed = new ArrayList<>();
        // A message that is not multipart has no attachments to remove.
        if (!part.isMimeType("multipart/*")) {
            return removed;
        }
        Multipart multipart = (Multipart) part.getContent();
        // Walking backwards keeps the indexes of unvisited children valid after a removal;
        // inserting at the front then restores message order.
        for (int i = multipart.getCount() - 1; i >= 0; i--) {
            Part child = multipart.getBodyPart(i);
            if (child.isMimeType("multipart/*")) {
                // Nested multiparts are handled by recursion, so a removed part is only ever a
                // leaf.
                removed.addAll(0, remove(child, filter));
            } else if (MimeParts.isAttachment(child) && filter.test(child)) {
                multipart.removeBodyPart(i);
                removed.addFirst(child);
            }
        }
        if (!removed.isEmpty()) {
            // An empty multipart cannot be written.
            if (multipart.getCount() == 0) {
                // A multipart left with no children becomes an empty text part instead.
                part.setText("");
            } else {
                // Setting the multipart again puts the edited child list into the part's content.
                part.setContent(multipart);
            }
        }
        return removed;
    }

    private static boolean compressAttachments(String zipFileName, Message message) throws Exception {
        return edit(message, copy -> {
            // All attachments are taken out first; with none, the edit reports no change and the
            // message stays as it was.
            List<Part> removed = remove(copy, part -> true);
            if (removed.isEmpty()) {
                return false;
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            Set<String> names = new HashSet<>();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (Part part : removed) {
                    String name = safeFileName(MimeParts.fileName(part));
                    // A repeated name is renamed with FileAttachmentSaverService.numbered and n =
                    // 1, 2, … until the set accepts it.
                    for (int n = 1; !names.add(name); n++) {
                        name = FileAttachmentSaverService.numbered(safeFileName(MimeParts.fileName(part)), n);
                    }
                    zip.putNextEntry(new ZipEntry(name));
                    // Each entry holds the attachment's decoded bytes.
                    zip.write(MimeParts.bytes(part));
                    zip.closeEntry();
                }
            }
            // The zip is added as one new attachment, named attachments.zip when no name is given.
            addPart(copy, attachmentPart(StringUtils.defaultIfBlank(zipFileName, DEFAULT_ZIP_NAME), "application/zip",
                    zipped.toByteArray()));
            return true;
        });
    }

    private boolean saveAttachments(String folder, Message message) throws Exception {
        // Attachments are read from the current message; the message itself is not changed.
        Path target = Path.of(required(folder, "folder"));
        AttachmentSaverService saver = service(AttachmentSaverService.class, FileAttachmentSaverService::new);
        for (Part part : MimeParts.attachments(message.getMimeMessage())) {
            // Each attachment is passed with its file name after character replacement; a null
            // name becomes "attachment".
            saver.save(target, safeFileName(MimeParts.fileName(part)), MimeParts.bytes(part));
        }
        return true;
    }

    /** The stored library attachment when an id is given, otherwise the file at the path. */
    private boolean addAttachment(AttachAddActionDesc action, Message message) throws Exception {
        MimeBodyPart part;
        // A blank id selects the file path instead; a missing stored attachment throws and the
        // action fails.
        if (StringUtils.isNotBlank(action.attachmentId())) {
            StoredAttachment stored = settings.getAttachmentsDescCollection().findById(action.attachmentId())
                    .orElseThrow(() -> new IllegalArgumentException("No stored attachment " + action.attachmentId()));
            // The stored file name, or the stored name when that is blank.
            part = attachmentPart(StringUtils.defaultIfBlank(stored.getFileName(), stored.getName()),
                    stored.getContentType(), stored.getContent());
        } else {
            Path file = Path.of(required(action.filePath(), "file path"));
            byte[] content = service(AttachmentLoaderService.class, FileAttachmentLoaderService::new).load(file);
            String name = file.getFileName().toString();
            // The content type is guessed from the file name extension. An unknown one gives null,
            // which attachmentPart turns into application/octet-stream.
            part = attachmentPart(name, URLConnection.guessContentTypeFromName(name), content);
        }
        // The part is built before the copy is edited, so a load failure leaves the message alone.
        return edit(message, copy -> {
            addPart(copy, part);
            return true;
        });
    }

    private static MimeBodyPart attachmentPart(String fileName, String contentType, byte[] content)
            throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(content,
                StringUtils.defaultIfBlank(contentType, "application/octet-stream"))));
        part.setFileName(safeFileName(fileName));
        return part;
    }

    /** Adds the part to the multipart/mixed, which any other message first becomes with its body as first part. */
    private static void addPart(MimeMessage copy, MimeBodyPart added) throws Exception {
        // Earlier edits of the copy reach its Content-Type header and its written form only once saved.
        copy.saveChanges();
        // An existing multipart/mixed gets the part appended at its end.
        if (copy.isMimeType("multipart/mixed")) {
            Multipart mixed = (Multipart) copy.getContent();
            mixed.addBodyPart(added);
            copy.setContent(mixed);
            return;
        }
        // The body with its Content-* headers, read back from the written message.
        MimeBodyPart body = new MimeBodyPart(new ByteArrayInputStream(MimeCopies.bytes(copy)));
        // The parsed part carries every header of the message; only its Content-* headers stay on
        // the body part.
        for (String name : headerNames(body)) {
            if (!isContentHeader(name)) {
                body.removeHeader(name);
            }
        }
        // The message keeps its other headers and loses its Content-* ones, which the new
        // multipart replaces.
        for (String name : headerNames(copy)) {
            if (isContentHeader(name)) {
                copy.removeHeader(name);
            }
        }
        // For any other message, the result is multipart/mixed with the old body first and the new
        // part second.
        copy.setContent(new MimeMultipart("mixed", body, added));
    }

    private static List<String> headerNames(Part part) throws MessagingException {
        // Names are made distinct, since one removeHeader call drops every header of that name.
        return Collections.list(part.getAllHeaders()).stream().map(Header::getName).distinct().toList();
    }

    private static boolean isContentHeader(String name) {
        // A prefix check that ignores case, so Content-Type and Content-Transfer-Encoding both
        // count.
        return StringUtils.startsWithIgnoreCase(name, "Content-");
    }

    /** A new message from the template, its subject and body with the variables of the message expanded. */
    private boolean newMessage(NewMessageActionDesc action, Message message) throws Exception {
        Optional<Template> template = settings.getTemplatesDescCollection().findById(action.templateId());
        if (template.isEmpty()) {
            log.warn("New message: template {} does not exist.", action.templateId());
            return false;
        }
        VariablesParser parser = VariablesParser.forMessage(context, message);
        boolean html = action.format() == ContentFormatType.HTML;
        // A blank from means the envelope sender; a given one is parsed leniently.
        MimeMessage mail = newMail(StringUtils.isBlank(action.from())
                ? message.getSender() : new InternetAddress(action.from().trim()), action.to());
        // The subject runs through the message variables too; a null result becomes an empty
        // subject.
        mail.setSubject(Objects.toString(parser.parse(action.subject()), ""), UTF_8);
        template.get().setText(mail, Objects.toString(parser.parse(template.get().bodyAs(html), html), ""), UTF_8,
                html ? "html" : "plain");
        send(mail);
        return true;
    }

    /** The message as it is now, attached as message/rfc822 to a new message from its envelope sender. */
    private boolean forwardMessage(String to, Message message) throws Exception {
        // Comes from the envelope sender and has the message, as changed by earlier actions, as
        // its only part.
        MimeMessage mail = newMail(message.getSender(), to);
        mail.setSubject("Fwd: " + Objects.toString(message.getMimeMessage().getSubject(), ""), UTF_8);
        MimeBodyPart original = new MimeBodyPart();
        original.setDataHandler(new DataHandler(new ByteArrayDataSource(MimeCopies.bytes(message.getMimeMessage()),
                "message/rfc822")));
        mail.setContent(new MimeMultipart("mixed", original));
        send(mail);
        return true;
    }

    private static MimeMessage newMail(InternetAddress from, String to) throws MessagingException {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(from);
        // The recipient text may hold several comma-separated addresses; a blank one throws.
        mail.setRecipients(jakarta.mail.Message.RecipientType.TO, InternetAddress.parse(required(to, "to")));
        mail.setSentDate(new Date());
        return mail;
    }

    private void send(MimeMessage mail) throws Exception {
        // Unlike the other services this one has no default, so without it the action fails.
        SendMessageService sender = Objects.requireNonNull(context.getAs(SendMessageService.class),
                "The context has no SendMessageService.");
        // Writes the headers that follow from the content before the message is handed over.
        mail.saveChanges();
        sender.send(mail, settings.getServerConfig());
    }

    /** Runs the program with its arguments and the whole MIME message on its standard input. */
    private boolean runExecutable(RunExecutableActionDesc action, Message message) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(required(action.path(), "path"));
        if (StringUtils.isNotBlank(action.arguments())) {
            // Arguments are split on whitespace with no quoting, so "-a 'b c'" becomes three
            // arguments.
            command.addAll(List.of(action.arguments().trim().split("\\s+")));
        }
        int exitCode = service(ProcessRunnerService.class, SystemProcessRunnerService::new)
                .run(command, MimeCopies.bytes(message.getMimeMessage()));
        if (exitCode != 0) {
            // Any non-zero exit code counts as failure.
            log.warn("{} exited with code {}.", command.getFirst(), exitCode);
            return false;
        }
        return true;
    }

    private <T> T service(Class<T> type, Supplier<T> fallback) {
        // The context's service when one is registered, otherwise a new default instance on each
        // call.
        return Optional.ofNullable(context.getAs(type)).orElseGet(fallback);
    }

    private static String required(String value, String what) {
        if (StringUtils.isBlank(value)) {
            // Thrown for null or blank values; run turns it into a logged failure.
            throw new IllegalArgumentException("No " + what + " given.");
        }
        return value;
    }

    /** A file name without path separators or characters that file systems refuse; "attachment" when none is left. */
    private static String safeFileName(String name) {
        String safe = UNSAFE_FILE_NAME_CHARS.matcher(Objects.toString(name, "")).replaceAll("_").strip();
        // Names made only of dots, or empty, become "attachment": null and ".." both do, while
        // "../x" becomes ".._x".
        return safe.matches("\\.*") ? "attachment" : safe;
    }

    /** Returns whether it changed the copy. */
    @FunctionalInterface
    private interface MimeEdit {
        /**
         * An exception thrown here aborts the edit before the copy is saved.
         */
        boolean apply(MimeMessage copy) throws Exception;
    }

    @FunctionalInterface
    private interface PartFilter {
        /**
         * True for a part to remove; called only on leaves that count as attachments.
         */
        boolean test(Part part) throws Exception;
    }

}
