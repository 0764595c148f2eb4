package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Runs the program at {@code path} with {@code arguments}.
 */
public record RunExecutableActionDesc(String path, String arguments) implements IActionDesc {
}
