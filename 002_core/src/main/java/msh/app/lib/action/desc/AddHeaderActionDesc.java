package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Adds the header {@code name} with {@code value}.
 */
public record AddHeaderActionDesc(String name, String value) implements IActionDesc {
}
