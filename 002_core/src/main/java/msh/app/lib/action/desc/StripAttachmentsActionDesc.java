package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Removes every attachment.
 */
public record StripAttachmentsActionDesc() implements IActionDesc {
}
