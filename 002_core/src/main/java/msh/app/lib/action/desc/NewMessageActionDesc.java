package msh.app.lib.action.desc;

import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.templates.ContentFormatType;

/**
 * Sends a new message from {@code from} to {@code to} with {@code subject}, its body made from the template
 * {@code templateId} in {@code format}.
 */
public record NewMessageActionDesc(String from, String to, String subject, String templateId,
                                   ContentFormatType format) implements IActionDesc {
}
