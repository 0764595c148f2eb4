package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Moves every To and Cc recipient to Bcc.
 */
public record MoveAllRecipientsToBccActionDesc() implements IActionDesc {
}
