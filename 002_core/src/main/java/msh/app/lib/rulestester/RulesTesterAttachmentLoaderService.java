package msh.app.lib.rulestester;

import java.io.IOException;
import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.Getter;

import msh.app.lib.attachments.FileAttachmentLoaderService;

/**
 * Reads the file that the add-attachment action attaches, as the milter does (reading changes nothing), and records
 * which file it read or could not read.
 */
public class RulesTesterAttachmentLoaderService extends FileAttachmentLoaderService {

    @Getter(AccessLevel.PACKAGE)
    private final RulesTesterTrace trace = new RulesTesterTrace();

    @Override
    public byte[] load(Path file) throws IOException {
        try {
            byte[] content = super.load(file);
            trace.record("Rules Tester: attachment file read: " + file + " (" + content.length + " bytes).");
            return content;
        } catch (IOException e) {
            trace.record("Rules Tester: attachment file could not be read: " + file + " (" + e + ").");
            throw e;
        }
    }

}
