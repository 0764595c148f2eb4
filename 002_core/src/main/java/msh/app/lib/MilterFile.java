package msh.app.lib;

/**
 * A file to attach, referring to a stored library attachment by its id.
 */
public record MilterFile(String attachmentId, String fileName) {
}
