package msh.app.lib.attachments;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Writes attachments into a folder on disk, creating it when needed; an existing file is never overwritten: the new
 * one gets " (1)", " (2)", ... before its extension.
 */
public class FileAttachmentSaverService implements AttachmentSaverService {

    @Override
    public void save(Path folder, String fileName, byte[] content) throws IOException {
        Files.createDirectories(folder);
        for (int n = 0; ; n++) {
            try {
                Files.write(folder.resolve(numbered(fileName, n)), content, StandardOpenOption.CREATE_NEW);
                return;
            } catch (FileAlreadyExistsException e) {
                // try the next number
            }
        }
    }

    /** The file name with " (n)" before its extension; n = 0 gives the name itself. */
    public static String numbered(String fileName, int n) {
        if (n == 0) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0
                ? fileName.substring(0, dot) + " (" + n + ")" + fileName.substring(dot)
                : fileName + " (" + n + ")";
    }

}
