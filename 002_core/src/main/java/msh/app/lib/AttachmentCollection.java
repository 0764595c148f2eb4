package msh.app.lib;

import java.util.ArrayList;

/**
 * Ordered attachments of a Rules Tester message.
 */
public class AttachmentCollection extends ArrayList<Attachment> {
}
