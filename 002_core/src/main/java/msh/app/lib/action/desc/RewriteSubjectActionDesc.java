package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Replaces the subject with {@code subject}.
 */
public record RewriteSubjectActionDesc(String subject) implements IActionDesc {
}
