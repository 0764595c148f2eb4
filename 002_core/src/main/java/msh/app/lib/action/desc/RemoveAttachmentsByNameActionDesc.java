package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Removes the attachments whose file name matches {@code pattern}, a case-insensitive wildcard such as
 * {@code *.exe}.
 */
public record RemoveAttachmentsByNameActionDesc(String pattern) implements IActionDesc {
}
