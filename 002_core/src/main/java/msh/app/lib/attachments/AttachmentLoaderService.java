package msh.app.lib.attachments;

import java.nio.file.Path;

/**
 * Reads the file that the add-attachment action attaches; the Rules Tester swaps it for its own.
 */
public interface AttachmentLoaderService {

    byte[] load(Path file) throws Exception;

}
