package msh.app.lib.action.desc;

import msh.app.lib.SizeUnit;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Removes the attachments larger than {@code size} {@code sizeUnit}.
 */
public record RemoveAttachmentsBySizeActionDesc(long size, SizeUnit sizeUnit) implements IActionDesc {
}
