package msh.app.lib.templates;

/**
 * Format of generated message content.
 */
public enum ContentFormatType {
    HTML,
    TEXT
}
