package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Attaches a file: the stored library attachment {@code attachmentId} when it is not blank, otherwise the
 * file at {@code filePath}.
 */
public record AttachAddActionDesc(String attachmentId, String filePath) implements IActionDesc {
}
