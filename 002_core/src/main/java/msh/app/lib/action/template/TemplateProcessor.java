/*
 * Rewrites the text bodies of a message copy by walking its MIME tree depth-first and expanding
 * templates into each text/plain or text/html part that is not an attachment. Parts are decoded in
 * their own charset, or in UTF-8 when the settings ask for it. Multipart containers are rebuilt
 * only when a child changed.
 */
package msh.app.lib.action.template;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.MimeCopies;
import msh.app.lib.MimeParts;
import msh.app.lib.variables.VariablesParser;

/**
 * Applies the templates to every non-attachment text part of a copy of a message; a part keeps its charset unless
 * that cannot encode the new text (UTF-8 when it has none).
 */
public class TemplateProcessor {

    private final TextTemplateProcessor textProcessor;
    private final HtmlTemplateProcessor htmlProcessor;
    private final EncodingConvertType encodingType;
    private final VariablesParser parser;

    public TemplateProcessor(TextTemplateProcessor textProcessor, HtmlTemplateProcessor htmlProcessor,
                             EncodingConvertType encodingType, VariablesParser parser) {
        this.textProcessor = textProcessor;
        this.htmlProcessor = htmlProcessor;
        this.encodingType = encodingType;
        this.parser = parser;
    }

    public MimeMessage proceed(MimeMessage original) throws MessagingException, IOException {
        // Working on a copy leaves the caller's message untouched.
        MimeMessage copy = MimeCopies.copy(original);
        process(copy);
        // Recomputes the headers from the changed content so they match the new bodies.
        copy.saveChanges();
        return copy;
    }

    /**
     * Returns true when this part or any part below it was rewritten.
     */
    private boolean process(Part part) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            boolean changed = false;
            for (int i = 0; i < multipart.getCount(); i++) {
                // Uses |= rather than || so that every child is visited, even after an earlier
                // child has changed.
                changed |= process(multipart.getBodyPart(i));
            }
            // Setting the multipart back marks the container as modified, and only branches that
            // changed are touched.
            if (changed) {
                part.setContent(multipart);
            }
            return changed;
        }
        boolean html = part.isMimeType("text/html");
        // Skips non-text parts and also text parts marked as attachments.
        if (!(html || part.isMimeType("text/plain")) || MimeParts.isAttachment(part)) {
            return false;
        }
        Charset charset = charset(part);
        String body = new String(MimeParts.bytes(part), charset);
        String result = html ? htmlProcessor.process(body, parser) : textProcessor.process(body, parser);
        // For example, an ISO-8859-1 part whose template adds characters outside that set switches
        // to UTF-8 so that none of them are lost.
        if (!charset.newEncoder().canEncode(result)) {
            charset = StandardCharsets.UTF_8;
        }
        // Subtype html or plain follows the part's own type, and the Java charset name is mapped
        // to its MIME name.
        htmlProcessor.getTemplate().setText((MimePart) part, result, MimeUtility.mimeCharset(charset.name()),
                html ? "html" : "plain");
        return true;
    }

    /** The part's charset when it has one Java supports, else UTF-8. */
    private Charset charset(Part part) {
        try {
            String name = new ContentType(part.getContentType()).getParameter("charset");
            // The part's charset is kept only when no encoding type is set or the type is
            // ENCODING_FROM_MESSAGE.
            if (name != null && (encodingType == null || encodingType == EncodingConvertType.ENCODING_FROM_MESSAGE)) {
                // Tries the name as Java knows it, then its MIME-to-Java mapping; unknown names
                // throw and are caught.
                return Charset.forName(Charset.isSupported(name) ? name : MimeUtility.javaCharset(name));
            }
        } catch (MessagingException | IllegalCharsetNameException | UnsupportedCharsetException e) {
            // falls through to UTF-8
        }
        // Reached when there is no charset parameter, the name is unusable, or another encoding
        // type is set.
        return StandardCharsets.UTF_8;
    }

}
