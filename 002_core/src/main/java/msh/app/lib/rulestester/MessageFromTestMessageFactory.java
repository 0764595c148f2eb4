/*
 * Turns a Rules Tester test message into a MimeMessage and then into a Message with an envelope
 * sender and recipients. build parses the address fields with addresses, which falls back to
 * parsing entry by entry. It then sets headers and body, and restores the test message's own
 * Message-ID and Date after saveChanges. The envelope recipients are To, Cc and Bcc without
 * duplicates. Any MIME or I/O failure becomes an IllegalArgumentException.
 */
package msh.app.lib.rulestester;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.MimeCopies;
import msh.app.lib.MimeHeader;

/**
 * Builds the message the rules run on from a composed {@link TestMessage}, as the milter would receive it; Bcc only
 * in the envelope. Extra headers that its own fields or MIME structure set are left out, so they are not doubled.
 */
public final class MessageFromTestMessageFactory {

    private static final String UTF_8 = "UTF-8";
    /**
     * Lower-case names of headers the builder sets itself; isOwnHeader also skips every content-*
     * header, since setBody produces those.
     */
    private static final Set<String> OWN_HEADERS = Set.of("from", "to", "cc", "bcc", "subject", "date", "message-id",
            "mime-version");

    private MessageFromTestMessageFactory() {}

    public static Message build(TestMessage item) {
        try {
            MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
            List<InternetAddress> from = addresses(item.from());
            List<InternetAddress> to = addresses(item.to());
            List<InternetAddress> cc = addresses(item.cc());
            List<InternetAddress> bcc = addresses(item.bcc());
            // Only non-empty lists are written, so a blank field leaves the header absent rather
            // than empty.
            if (!from.isEmpty()) {
                mime.addFrom(from.toArray(InternetAddress[]::new));
            }
            if (!to.isEmpty()) {
                mime.setRecipients(jakarta.mail.Message.RecipientType.TO, to.toArray(InternetAddress[]::new));
            }
            if (!cc.isEmpty()) {
                mime.setRecipients(jakarta.mail.Message.RecipientType.CC, cc.toArray(InternetAddress[]::new));
            }
            // A null subject becomes an empty Subject; non-ASCII text is encoded as UTF-8.
            mime.setSubject(Objects.toString(item.subject(), ""), UTF_8);
            if (Objects.nonNull(item.headerCollection())) {
                for (MimeHeader header : item.headerCollection()) {
                    // Null, nameless and builder-owned headers are skipped; the rest are added
                    // rather than set, so repeated names stay repeated.
                    if (Objects.nonNull(header) && StringUtils.isNotBlank(header.getName())
                            && !isOwnHeader(header.getName())) {
                        String name = header.getName().trim();
                        mime.addHeader(name, MimeHeader.encode(name, header.getValue()));
                    }
                }
            }
            setBody(mime, item);
            mime.saveChanges();
            // saveChanges sets a new Message-ID and Date; the message's own replace them.
            if (StringUtils.isNotBlank(item.messageId())) {
                // Angle brackets are stripped and added back once, so "abc@host" and "<abc@host>"
                // both give "<abc@host>".
                mime.setHeader("Message-ID", "<" + StringUtils.strip(item.messageId().trim(), "<>") + ">");
            }
            // Without a sent date the current time is used; Locale.ROOT keeps the day and month
            // names independent of the machine's locale.
            mime.setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.ROOT)
                    .format(Objects.requireNonNullElseGet(item.sentDate(), ZonedDateTime::now)));

            List<InternetAddress> recipients = new ArrayList<>();
            // Addresses are compared in lower case, so "A@x" in To and "a@x" in Bcc give one
            // recipient, the first one seen.
            Set<String> seen = new LinkedHashSet<>();
            for (List<InternetAddress> list : List.of(to, cc, bcc)) {
                for (InternetAddress address : list) {
                    if (seen.add(address.getAddress().toLowerCase(Locale.ROOT))) {
                        recipients.add(address);
                    }
                }
            }
            // The first From address becomes the envelope sender, or null when From is empty.
            return new Message(MimeCopies.reparse(mime), from.isEmpty() ? null : from.getFirst(), recipients);
        } catch (MessagingException | IOException e) {
            throw new IllegalArgumentException("The test message cannot be built: " + e.getMessage(), e);
        }
    }

    /** A comma- or semicolon-separated list parsed leniently; an entry that is no address is kept as written. */
    static List<InternetAddress> addresses(String list) {
        List<InternetAddress> result = new ArrayList<>();
        if (StringUtils.isBlank(list)) {
            return result;
        }
        // Semicolons become commas first, since the parser separates addresses at commas.
        String normalized = semicolonsToCommas(list);
        try {
            // Non-strict parsing accepts loose forms; if the whole list still fails, each
            // comma-separated entry is tried alone, so one bad entry does not lose the rest.
            result.addAll(List.of(InternetAddress.parse(normalized, false)));
        } catch (AddressException e) {
            for (String entry : normalized.split(",")) {
                if (StringUtils.isNotBlank(entry)) {
                    result.add(address(entry.trim()));
                }
            }
        }
        // Entries with a blank address are dropped, so they reach neither the headers nor the
        // recipients.
        result.removeIf(a -> StringUtils.isBlank(a.getAddress()));
        return result;
    }

    private static InternetAddress address(String entry) {
        try {
            return new InternetAddress(entry, false);
        } catch (AddressException e) {
            // An entry the parser rejects becomes the address text as written, so it still appears
            // in headers and recipients.
            InternetAddress address = new InternetAddress();
            address.setAddress(entry);
            return address;
        }
    }

    /** Semicolons outside quoted display names become commas. */
    private static String semicolonsToCommas(String list) {
        StringBuilder result = new StringBuilder(list.length());
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            // A quote after a backslash is escaped and does not toggle; '"Doe; J" <j@x>; k@x'
            // becomes '"Doe; J" <j@x>, k@x'.
            if (c == '"' && (i == 0 || list.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            result.append(c == ';' && !quoted ? ',' : c);
        }
        return result.toString();
    }

    private static boolean isOwnHeader(String name) {
        String lower = name.trim().toLowerCase(Locale.ROOT);
        return OWN_HEADERS.contains(lower) || lower.startsWith("content-");
    }

    private static void setBody(MimeMessage mime, TestMessage item) throws MessagingException {
        String text = Objects.toString(item.text(), "");
        String html = Objects.toString(item.html(), "");
        // Null attachments are skipped; with none left, the message body is the text itself, not a
        // multipart.
        List<Attachment> attachments = Objects.isNull(item.attachmentsCollection())
                ? List.of() : item.attachmentsCollection().stream().filter(Objects::nonNull).toList();
        if (attachments.isEmpty()) {
            fillBody(mime, text, html);
            return;
        }
        MimeBodyPart body = new MimeBodyPart();
        fillBody(body, text, html);
        // The text part comes first in multipart/mixed, followed by each attachment in its list
        // order.
        MimeMultipart mixed = new MimeMultipart("mixed", body);
        for (Attachment attachment : attachments) {
            MimeBodyPart part = new MimeBodyPart();
            // Missing data gives an empty part, a blank content type gives
            // application/octet-stream, and a blank file name gives "attachment".
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                    Objects.requireNonNullElse(attachment.data(), new byte[0]),
                    StringUtils.defaultIfBlank(attachment.contentType(), "application/octet-stream"))));
            part.setFileName(StringUtils.defaultIfBlank(attachment.fileName(), "attachment"));
            part.setDisposition(Part.ATTACHMENT);
            mixed.addBodyPart(part);
        }
        mime.setContent(mixed);
    }

    /** Text and HTML as multipart/alternative, or the one that is not blank; plain text when both are. */
    private static void fillBody(MimePart part, String text, String html) throws MessagingException {
        // When both are present, plain text comes before HTML, so clients that prefer the last
        // alternative show the HTML.
        if (!text.isBlank() && !html.isBlank()) {
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(text, UTF_8, "plain");
            MimeBodyPart markup = new MimeBodyPart();
            markup.setText(html, UTF_8, "html");
            part.setContent(new MimeMultipart("alternative", plain, markup));
        } else if (!html.isBlank()) {
            part.setText(html, UTF_8, "html");
        } else {
            // Also reached when both are blank, giving an empty text/plain body.
            part.setText(text, UTF_8, "plain");
        }
    }

}
