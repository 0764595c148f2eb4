package msh.app.lib.templates;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;

import msh.app.lib.HtmlText;

/**
 * A stored template with its HTML and plain-text bodies.
 */
@Getter
@Builder
public class Template {

    private static final Pattern DATA_IMAGE = Pattern.compile(
            "(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"'])data:([\\w/.+-]+);base64,([^\"']+)", Pattern.CASE_INSENSITIVE);

    private final String id;
    private final String name;
    private final TemplateType type;
    private final TemplateBody html;
    private final TemplateBody text;
    private final TemplateEmbedImagesType embedImagesType;

    /** The body in that format, converted from the other one when it is blank. */
    public String bodyAs(boolean inHtml) {
        String markup = html == null || html.content == null ? "" : html.content;
        String plain = text == null || text.content == null ? "" : text.content;
        if (inHtml) {
            return markup.isBlank() ? HtmlText.fromPlainText(plain) : markup;
        }
        return plain.isBlank() ? HtmlText.toPlainText(markup) : plain;
    }

    /**
     * Sets a body with this template in it on a part; in HTML with ATTACH_IMAGES each {@code data:} image of this
     * template becomes an inline part beside the HTML in a multipart/related, its {@code src} a {@code cid:}.
     */
    public void setText(MimePart part, String body, String charset, String subtype) throws MessagingException {
        MimeMultipart related = new MimeMultipart("related");
        StringBuilder linked = new StringBuilder();
        Matcher image = DATA_IMAGE.matcher(body);
        while ("html".equals(subtype) && embedImagesType == TemplateEmbedImagesType.ATTACH_IMAGES && image.find()) {
            if (bodyAs(true).contains(image.group(3))) {
                String contentId = UUID.randomUUID() + "@msh";
                MimeBodyPart imagePart = new MimeBodyPart();
                imagePart.setDataHandler(new DataHandler(
                        new ByteArrayDataSource(Base64.getMimeDecoder().decode(image.group(3)), image.group(2))));
                imagePart.setContentID("<" + contentId + ">");
                imagePart.setDisposition(Part.INLINE);
                related.addBodyPart(imagePart);
                image.appendReplacement(linked, Matcher.quoteReplacement(image.group(1) + "cid:" + contentId));
            }
        }
        if (related.getCount() == 0) {
            part.setText(body, charset, subtype);
            return;
        }
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setText(image.appendTail(linked).toString(), charset, subtype);
        related.addBodyPart(htmlPart, 0);
        part.setContent(related);
    }

    @Getter
    @Builder
    public static class TemplateBody {
        private final String id;
        private final String content;
    }

    /**
     * How the template was made: in the visual designer or as HTML source.
     */
    public enum TemplateType {
        DESIGNER,
        HTML
    }

    /**
     * How images of the HTML body reach the message: attached inline, or left as links.
     */
    public enum TemplateEmbedImagesType {
        ATTACH_IMAGES,
        LINK_IMAGES
    }

}
