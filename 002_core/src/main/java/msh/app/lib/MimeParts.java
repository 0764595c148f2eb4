/*
 * Static helpers over a jakarta.mail part tree. Both walks recurse through every multipart and
 * visit only leaves, so a multipart container is never returned itself or read as text. The
 * attachment test decides what the walks collect and what the text walk skips. The name and byte
 * helpers each read a single leaf.
 */
package msh.app.lib;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the parts of a MIME message; an attachment is a leaf with an attachment disposition or a file name.
 */
public final class MimeParts {

    private MimeParts() {}

    public static boolean isAttachment(Part part) throws MessagingException {
        // A part with any file name counts, even one marked inline; a null disposition with no
        // file name does not count.
        return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
    }

    public static List<Part> attachments(Part part) throws MessagingException, IOException {
        List<Part> found = new ArrayList<>();
        collect(part, found);
        return found;
    }

    /** The text/plain body parts, or when there are none the text/html ones as plain text. */
    public static String plainText(Part part) throws MessagingException, IOException {
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();
        collectText(part, text, html);
        // Each collected part is followed by a newline, so two text/plain leaves "a" and "b" give
        // "a\nb\n". HTML is converted only when no text/plain leaf exists at all.
        return text.isEmpty() ? HtmlText.toPlainText(html.toString()) : text.toString();
    }

    /** The decoded file name, or null when the part has none. */
    public static String fileName(Part part) throws MessagingException {
        String name = part.getFileName();
        try {
            // Decodes RFC 2047 encoded words; a name in an unsupported charset is returned as it
            // stands.
            return name == null ? null : MimeUtility.decodeText(name);
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    public static byte[] bytes(Part part) throws MessagingException, IOException {
        // getInputStream yields the content with its transfer encoding removed, so a base64
        // attachment gives its raw bytes.
        try (InputStream in = part.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static void collect(Part part, List<Part> found) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collect(multipart.getBodyPart(i), found);
            }
        } else if (isAttachment(part)) {
            found.add(part);
        }
    }

    private static void collectText(Part part, StringBuilder text, StringBuilder html) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectText(multipart.getBodyPart(i), text, html);
            }
        } else if (!isAttachment(part) && part.isMimeType("text/plain")) {
            // getContent of a text part is its decoded string; attachments with a text type are
            // left out by the test above.
            text.append(part.getContent()).append('\n');
        } else if (!isAttachment(part) && part.isMimeType("text/html")) {
            html.append(part.getContent()).append('\n');
        }
    }

}
