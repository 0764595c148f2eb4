package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Removes every header named {@code name}.
 */
public record RemoveHeadersActionDesc(String name) implements IActionDesc {
}
