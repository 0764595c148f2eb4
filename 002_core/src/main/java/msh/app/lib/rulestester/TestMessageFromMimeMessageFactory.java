/*
 * Converts a processed MIME message into the TestMessage record the Rules Tester shows. build
 * reparses the message and joins the From, To and Cc headers into display strings. It works out
 * Bcc by comparing bare addresses case-insensitively, then walks the part tree once through Bodies
 * to pick the text, the HTML and the attachments. Header values are unfolded and RFC 2047-decoded.
 */
package msh.app.lib.rulestester;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeCopies;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.MimeParts;

/**
 * Reads a MIME message into a {@link TestMessage}; Bcc is its Bcc header and the envelope recipients in neither To
 * nor Cc, the date keeps the header's offset, the bodies are the first text parts.
 */
public final class TestMessageFromMimeMessageFactory {

    /**
     * File name given to a message/rfc822 part that has no file name of its own.
     */
    private static final String ATTACHED_MESSAGE_NAME = "message.eml";

    private TestMessageFromMimeMessageFactory() {}

    /**
     * @param envelopeSender     shown as From when the message has no From header; may be null
     * @param envelopeRecipients the recipients it goes to; null for those of its headers
     */
    public static TestMessage build(String status, MimeMessage source, InternetAddress envelopeSender,
                                    List<InternetAddress> envelopeRecipients, String trace)
            throws MessagingException, IOException {
        // Read back from its written form, so the parts are what a receiver would see.
        MimeMessage mime = MimeCopies.reparse(source);
        // join yields an empty string for a missing From header, and that empty string triggers
        // the envelope fallback below.
        String from = join(mime.getFrom());
        if (from.isEmpty() && Objects.nonNull(envelopeSender)) {
            from = envelopeSender.toUnicodeString();
        }
        Address[] to = mime.getRecipients(jakarta.mail.Message.RecipientType.TO);
        Address[] cc = mime.getRecipients(jakarta.mail.Message.RecipientType.CC);
        // Holds the keys (lower-cased bare addresses) of everyone already shown in To or Cc; Bcc
        // gets only addresses whose key is not in here.
        Set<String> shown = new LinkedHashSet<>();
        addAll(shown, to);
        addAll(shown, cc);
        List<Address> bcc = new ArrayList<>();
        addTo(bcc, shown, mime.getRecipients(jakarta.mail.Message.RecipientType.BCC));
        if (Objects.nonNull(envelopeRecipients)) {
            addTo(bcc, shown, envelopeRecipients.toArray(Address[]::new));
        }
        Bodies bodies = new Bodies();
        bodies.collect(mime);
        // The Message-ID is trimmed, becomes null when blank, and loses its surrounding angle
        // brackets; a missing subject or body becomes an empty string.
        return new TestMessage(
                status,
                StringUtils.strip(StringUtils.trimToNull(mime.getMessageID()), "<>"),
                trace,
                sentDate(mime),
                from,
                join(to),
                join(cc),
                join(bcc.toArray(Address[]::new)),
                Objects.toString(mime.getSubject(), ""),
                Objects.toString(bodies.html, ""),
                Objects.toString(bodies.text, ""),
                headers(mime),
                bodies.attachments);
    }

    private static String join(Address[] addresses) {
        if (Objects.isNull(addresses)) {
            return "";
        }
        List<String> shown = new ArrayList<>();
        for (Address address : addresses) {
            // Internet addresses are shown with their personal name decoded to Unicode; other
            // address types use toString.
            shown.add(address instanceof InternetAddress internet ? internet.toUnicodeString() : address.toString());
        }
        return String.join(", ", shown);
    }

    /**
     * Collects the comparison key of each given address; a null array adds nothing.
     */
    private static void addAll(Set<String> keys, Address[] addresses) {
        if (Objects.nonNull(addresses)) {
            for (Address address : addresses) {
                keys.add(key(address));
            }
        }
    }

    /** Adds the addresses whose key is not yet in {@code seen}. */
    private static void addTo(List<Address> list, Set<String> seen, Address[] addresses) {
        if (Objects.nonNull(addresses)) {
            for (Address address : addresses) {
                // Set.add returns false for a key already present, so the first occurrence wins
                // across every call sharing the set; null entries are skipped.
                if (Objects.nonNull(address) && seen.add(key(address))) {
                    list.add(address);
                }
            }
        }
    }

    private static String key(Address address) {
        String value = address instanceof InternetAddress internet ? internet.getAddress() : address.toString();
        return Objects.toString(value, "").trim().toLowerCase(Locale.ROOT);
    }

    /** The Date header with its offset; one that is not RFC 1123 in this machine's zone; null without a date. */
    private static ZonedDateTime sentDate(MimeMessage mime) throws MessagingException {
        // The raw header is parsed here because getSentDate returns a Date, which loses the
        // sender's offset.
        String header = mime.getHeader("Date", null);
        if (Objects.nonNull(header)) {
            try {
                // Unfolding joins a header continued over several lines before parsing; extra
                // text, such as a trailing zone comment, makes the parse fail and falls through.
                return ZonedDateTime.parse(MimeUtility.unfold(header).trim(), DateTimeFormatter.RFC_1123_DATE_TIME);
            } catch (DateTimeParseException e) {
                // read below
            }
        }
        // Falls back to jakarta.mail's own parsing of the Date header; the resulting instant is
        // shown in the JVM's default zone.
        Date date = mime.getSentDate();
        return Objects.isNull(date) ? null : date.toInstant().atZone(ZoneId.systemDefault());
    }

    private static MimeHeaderCollection headers(MimeMessage mime) throws MessagingException {
        MimeHeaderCollection headers = new MimeHeaderCollection();
        // Headers are copied in message order, repeated names included.
        for (Header header : Collections.list(mime.getAllHeaders())) {
            headers.add(MimeHeader.of(header.getName(), decode(header.getValue())));
        }
        return headers;
    }

    private static String decode(String value) {
        // Unfolding first turns a multi-line value into one line, then encoded words are decoded;
        // a null value becomes an empty string.
        String unfolded = MimeUtility.unfold(Objects.toString(value, "")).trim();
        try {
            return MimeUtility.decodeText(unfolded);
        } catch (UnsupportedEncodingException e) {
            // An encoded word in an unknown charset leaves the unfolded value undecoded.
            return unfolded;
        }
    }

    /** The bodies and attachments of a message, collected in message order. */
    private static final class Bodies {

        private String text;
        private String html;
        private final AttachmentCollection attachments = new AttachmentCollection();

        private void collect(Part part) throws MessagingException, IOException {
            // Multiparts are walked depth-first in part order, so nested alternative and related
            // parts are flattened.
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    collect(multipart.getBodyPart(i));
                }
            } else if (!MimeParts.isAttachment(part) && part.isMimeType("text/plain")) {
                // Any later inline text/plain part is skipped, not turned into an attachment.
                if (Objects.isNull(text)) {
                    text = content(part);
                }
            } else if (!MimeParts.isAttachment(part) && part.isMimeType("text/html")) {
                if (Objects.isNull(html)) {
                    html = content(part);
                }
            } else {
                // Everything else becomes an attachment, including text parts marked as
                // attachments, images and nested messages.
                attachments.add(attachment(part));
            }
        }

        private static String content(Part part) throws MessagingException, IOException {
            try {
                // getContent decodes text with the part's charset; null content becomes empty.
                return Objects.toString(part.getContent(), "");
            } catch (UnsupportedEncodingException e) {
                // An unknown charset: read as UTF-8.
                return new String(MimeParts.bytes(part), StandardCharsets.UTF_8);
            }
        }

        private static Attachment attachment(Part part) throws MessagingException, IOException {
            String name = Objects.requireNonNullElse(MimeParts.fileName(part),
                    part.isMimeType("message/rfc822") ? ATTACHED_MESSAGE_NAME : "attachment");
            return Attachment.of(name, MimeParts.bytes(part), baseType(part.getContentType()));
        }

        private static String baseType(String contentType) {
            if (Objects.isNull(contentType)) {
                return "application/octet-stream";
            }
            try {
                // Example: "Text/HTML; charset=UTF-8" gives "text/html".
                return new ContentType(contentType).getBaseType().toLowerCase(Locale.ROOT);
            } catch (ParseException e) {
                // An unparsable type keeps the text before the first semicolon, trimmed and
                // lower-cased.
                return StringUtils.substringBefore(contentType, ";").trim().toLowerCase(Locale.ROOT);
            }
        }

    }

}
