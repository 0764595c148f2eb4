package msh.app.lib.templates;

import lombok.Builder;
import lombok.Getter;

import msh.app.lib.HtmlText;

/**
 * A stored template with its HTML and plain-text bodies.
 */
@Getter
@Builder
public class Template {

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
