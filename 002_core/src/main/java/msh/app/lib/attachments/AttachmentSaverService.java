package msh.app.lib.attachments;

import java.nio.file.Path;

/**
 * Saves attachments for the save-attachments action; the Rules Tester swaps it for one that writes nothing.
 */
public interface AttachmentSaverService {

    void save(Path folder, String fileName, byte[] content) throws Exception;

}
