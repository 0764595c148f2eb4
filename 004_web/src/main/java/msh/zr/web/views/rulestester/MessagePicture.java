/*
 * Immutable record holding one message's size, addresses, subject, HTML and text bodies, headers
 * and attachments.
 */
package msh.zr.web.views.rulestester;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;

public record MessagePicture(int size, String from, String to, String cc, String bcc, String subject, String html, String text,
		MimeHeaderCollection headers, AttachmentCollection attachments) {
}
