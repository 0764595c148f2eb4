package msh.zr.store.rules.actions;

import msh.app.lib.MilterFile;

/**
 * One element of an autoresponder rule's attachments JSON array: a stored library attachment and the file name
 * it is attached under.
 */
public record AttachmentEntry(String attachmentId, String fileName) {

    public MilterFile toMilterFile() {
        return new MilterFile(attachmentId, fileName);
    }

}
