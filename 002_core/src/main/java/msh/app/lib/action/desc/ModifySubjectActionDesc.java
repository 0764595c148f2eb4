package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Puts {@code prefix} before and {@code suffix} after the subject; a null or empty part adds nothing.
 */
public record ModifySubjectActionDesc(String prefix, String suffix) implements IActionDesc {
}
