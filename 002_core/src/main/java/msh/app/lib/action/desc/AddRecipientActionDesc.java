package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Adds {@code address} as a recipient.
 */
public record AddRecipientActionDesc(String address) implements IActionDesc {
}
