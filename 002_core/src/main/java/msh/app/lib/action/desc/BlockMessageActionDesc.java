package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Rejects the message; {@code reason} is the text given back to the sending server.
 */
public record BlockMessageActionDesc(String reason) implements IActionDesc {
}
