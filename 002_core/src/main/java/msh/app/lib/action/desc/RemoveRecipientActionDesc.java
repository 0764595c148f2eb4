package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Removes {@code address} from the recipients.
 */
public record RemoveRecipientActionDesc(String address) implements IActionDesc {
}
