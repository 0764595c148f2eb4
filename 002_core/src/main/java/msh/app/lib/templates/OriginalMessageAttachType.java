package msh.app.lib.templates;

/**
 * Whether an autoreply carries the original message as an attachment.
 */
public enum OriginalMessageAttachType {
    DO_NOT_ATTACH_ORIGINAL,
    ATTACH_ORIGINAL
}
