package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Sets the header {@code name} to {@code value}.
 */
public record ModifyHeaderActionDesc(String name, String value) implements IActionDesc {
}
