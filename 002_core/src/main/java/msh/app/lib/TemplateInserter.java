/*
 * insert picks a character index for the position type. It then either splices the content in at
 * that index (HTML) or joins it there on separate lines (plain text). BOTTOM is the fallback for a
 * missing position or type and for every REGEX failure, and its quoted-text point comes from the
 * SignaturePositionFinder.
 */
package msh.app.lib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

import msh.lib.base.iface.IContext;

/**
 * Puts content into a body at a template position: TOP after {@code <body>}, BOTTOM where quoted text starts or
 * before {@code </body>}, REGEX before the first match (else as BOTTOM); in plain text on lines of its own.
 */
@Slf4j
public class TemplateInserter {

    private static final Pattern BODY_OPEN = Pattern.compile("<body\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_CLOSE = Pattern.compile("</body\\s*>", Pattern.CASE_INSENSITIVE);

    private final IContext context;
    private final SignaturePositionFinder finder;
    private final TemplatePosition position;

    public TemplateInserter(IContext context, SignaturePositionFinder finder, TemplatePosition position) {
        this.context = context;
        this.finder = finder;
        this.position = position;
    }

    public String insert(String body, String content, boolean html) {
        // A null body is treated as empty; null or empty content returns the body unchanged.
        String text = body == null ? "" : body;
        if (content == null || content.isEmpty()) {
            return text;
        }
        // A null position or a null type means BOTTOM.
        int index = switch (position == null || position.getType() == null ? TemplatePositionType.BOTTOM
                                                                            : position.getType()) {
            case TOP -> top(text, html);
            case BOTTOM -> bottom(text, html);
            case REGEX -> regex(text, html);
        };
        return html ? text.substring(0, index) + content + text.substring(index) : joinLines(text, index, content);
    }

    private int top(String body, boolean html) {
        Matcher m = BODY_OPEN.matcher(body);
        // Plain text always gets index 0, and HTML without a body tag is inserted at the very
        // start.
        return html && m.find() ? m.end() : 0;
    }

    private int bottom(String body, boolean html) {
        // The finder's quoted-text point takes precedence over the closing body tag.
        int found = finder == null ? -1 : finder.find(body, html);
        if (found >= 0) {
            return found;
        }
        if (html) {
            int close = -1;
            Matcher m = BODY_CLOSE.matcher(body);
            // The loop keeps the last match, so the content lands before the final </body> when
            // several appear.
            while (m.find()) {
                close = m.start();
            }
            if (close >= 0) {
                return close;
            }
        }
        // With no match at all, the content goes at the very end.
        return body.length();
    }

    private int regex(String body, boolean html) {
        String value = position.getValue();
        if (value != null && !value.isBlank()) {
            try {
                Matcher m = Pattern.compile(value, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(body);
                if (m.find()) {
                    return m.start();
                }
            } catch (PatternSyntaxException e) {
                log.warn("Invalid template position expression {}: {}", value, e.getDescription());
            }
        }
        // A blank, invalid or unmatched expression falls back to BOTTOM.
        return bottom(body, html);
    }

    private static String joinLines(String body, int index, String content) {
        // CRLF is used when the body has it, or when the body has no LF at all and the content
        // uses CRLF; otherwise LF is used.
        String eol = body.contains("\r\n") || (!body.contains("\n") && content.contains("\r\n")) ? "\r\n" : "\n";
        String before = body.substring(0, index);
        String after = body.substring(index);
        StringBuilder sb = new StringBuilder(before);
        // Example: body "Hi\nBye" split after "Hi\n", content "--\nSig". No break is added before
        // it; the content ends without one, so "\n" is added, giving "Hi\n--\nSig\nBye".
        if (!before.isEmpty() && !endsWithLineBreak(before)) {
            sb.append(eol);
        }
        sb.append(content.replaceAll("\r\n|\r|\n", eol));
        if (!after.isEmpty() && !endsWithLineBreak(content)) {
            sb.append(eol);
        }
        return sb.append(after).toString();
    }

    private static boolean endsWithLineBreak(String s) {
        return s.endsWith("\n") || s.endsWith("\r");
    }

}
