package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Removes the attachments whose MIME type is {@code contentType}, or starts with it when it is a prefix such
 * as {@code image/}.
 */
public record RemoveAttachmentsByTypeActionDesc(String contentType) implements IActionDesc {
}
