package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Forwards the message to {@code to}.
 */
public record ForwardMessageActionDesc(String to) implements IActionDesc {
}
