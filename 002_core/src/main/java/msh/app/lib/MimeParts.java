package msh.app.lib;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the parts of a MIME message. An attachment is a leaf part with an attachment disposition or a file name;
 * attached messages count as one attachment and are not entered.
 */
public final class MimeParts {

    private MimeParts() {}

    public static boolean isAttachment(Part part) throws MessagingException {
        return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
    }

    public static List<Part> attachments(Part part) throws MessagingException, IOException {
        List<Part> found = new ArrayList<>();
        collect(part, found);
        return found;
    }

    /**
     * The message's readable text: its text/plain body parts, or, when it has none, its text/html ones as plain text.
     */
    public static String plainText(Part part) throws MessagingException, IOException {
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();
        collectText(part, text, html);
        return text.isEmpty() ? HtmlText.toPlainText(html.toString()) : text.toString();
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
            text.append(part.getContent()).append('\n');
        } else if (!isAttachment(part) && part.isMimeType("text/html")) {
            html.append(part.getContent()).append('\n');
        }
    }

}
