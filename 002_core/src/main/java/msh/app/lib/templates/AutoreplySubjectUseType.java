package msh.app.lib.templates;

/**
 * Subject of an autoreply: the original subject, the original subject with a prepended text, or the rule's own text.
 */
public enum AutoreplySubjectUseType {
    USE_ORIGINAL_SUBJECT,
    PREPEND_TO_ORIGINAL_SUBJECT,
    USE_THIS_SUBJECT
}
