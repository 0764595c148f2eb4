package msh.app.lib;

import java.util.Arrays;

/**
 * Where a template goes in a message body.
 */
public enum TemplatePositionType {
    TOP,
    BOTTOM,
    /** Before the first match of the position value, a regular expression. */
    REGEX;

    /**
     * Matches the constant name ignoring case; null or an unknown name gives the fallback.
     */
    public static TemplatePositionType fromString(String value, TemplatePositionType fallback) {
        return Arrays.stream(values())
                .filter(t -> t.name().equalsIgnoreCase(value))
                .findFirst()
                .orElse(fallback);
    }
}
