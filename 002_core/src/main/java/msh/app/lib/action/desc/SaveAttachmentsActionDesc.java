package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Saves a copy of each attachment into {@code folder}.
 */
public record SaveAttachmentsActionDesc(String folder) implements IActionDesc {
}
