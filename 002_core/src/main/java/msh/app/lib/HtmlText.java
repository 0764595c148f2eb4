/*
 * Stateless conversions for template text. escape and fromPlainText make text show literally
 * inside HTML. toPlainText flattens HTML through a fixed chain of regex passes: it drops blocks,
 * turns block ends into breaks, strips tags, decodes entities and finally tidies whitespace.
 */
package msh.app.lib;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small conversions between plain text and HTML used when inserting templates.
 */
public final class HtmlText {

    /**
     * Removes head, style and script elements with their contents, and comments; \1 requires the
     * closing tag to match the opening one, and (?is) makes the match case-insensitive and lets
     * the dot cross lines.
     */
    private static final Pattern DROPPED_BLOCKS =
            Pattern.compile("(?is)<(head|style|script)\\b[^>]*>.*?</\\1\\s*>|<!--.*?-->");
    private static final Pattern LINE_BREAKS =
            Pattern.compile("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6]|blockquote|table)\\s*>");
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");
    /**
     * Decimal references of up to 7 digits, hex of up to 6, or a name made of letters; unknown
     * names are left as written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);");
    private static final Map<String, String> NAMED_ENTITIES = Map.ofEntries(
            Map.entry("amp", "&"), Map.entry("lt", "<"), Map.entry("gt", ">"), Map.entry("quot", "\""),
            Map.entry("apos", "'"), Map.entry("nbsp", " "), Map.entry("ndash", "\u2013"), Map.entry("mdash", "\u2014"),
            Map.entry("hellip", "\u2026"), Map.entry("copy", "\u00a9"), Map.entry("reg", "\u00ae"),
            Map.entry("trade", "\u2122"), Map.entry("euro", "\u20ac"), Map.entry("bull", "\u2022"));

    private HtmlText() {}

    /** Escapes {@code & < > " '} so the text shows as written inside HTML. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                // The apostrophe is written as a numeric reference.
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Plain text as HTML: escaped, with each line break as {@code <br>}. */
    public static String fromPlainText(String text) {
        // Escaping first keeps the inserted <br> tags from being escaped; CRLF is tried before a
        // lone CR or LF, so it yields a single <br>.
        return escape(text).replaceAll("\r\n|\r|\n", "<br>");
    }

    /**
     * HTML as plain text: head, style and script dropped, block ends as line breaks, tags stripped, basic entities
     * decoded.
     */
    public static String toPlainText(String html) {
        if (html == null) {
            return "";
        }
        String text = DROPPED_BLOCKS.matcher(html).replaceAll("");
        // Source line breaks become spaces before markup breaks are inserted, so only tags decide
        // lines: "a\n<br>b" becomes "a \nb", then "a\nb" after trimming.
        text = text.replaceAll("[\r\n]+", " ");
        text = LINE_BREAKS.matcher(text).replaceAll("\n");
        text = TAGS.matcher(text).replaceAll("");
        text = decodeEntities(text);
        // Trims spaces at both ends of each line and collapses three or more newlines into one
        // blank line.
        return text.replaceAll("(?m)[ \t]+$", "").replaceAll("(?m)^[ \t]+", "").replaceAll("\n{3,}", "\n\n").strip();
    }

    private static String decodeEntities(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.startsWith("#")) {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                // A number beyond U+10FFFF, such as &#9999999;, keeps its original text.
                value = Character.isValidCodePoint(code) ? Character.toString(code) : m.group();
            } else {
                value = NAMED_ENTITIES.getOrDefault(name, m.group());
            }
            // quoteReplacement keeps a decoded $ or \ from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
