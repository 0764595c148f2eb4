package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Replaces the attachments with one ZIP archive named {@code zipFileName}.
 */
public record CompressAttachmentsActionDesc(String zipFileName) implements IActionDesc {
}
