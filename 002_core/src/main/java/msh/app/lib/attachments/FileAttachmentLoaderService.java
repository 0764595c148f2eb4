/*
 * Loads an attachment file from disk.
 */
package msh.app.lib.attachments;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads attachment files from disk.
 */
public class FileAttachmentLoaderService implements AttachmentLoaderService {

    @Override
    public byte[] load(Path file) throws IOException {
        // Reads the whole file into memory in one call.
        return Files.readAllBytes(file);
    }

}
