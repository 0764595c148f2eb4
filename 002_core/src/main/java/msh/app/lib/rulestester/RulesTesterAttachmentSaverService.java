package msh.app.lib.rulestester;

import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.Getter;

import msh.app.lib.attachments.AttachmentSaverService;

/**
 * Writes nothing: records where the save-attachments action would save each attachment and its size.
 */
public class RulesTesterAttachmentSaverService implements AttachmentSaverService {

    @Getter(AccessLevel.PACKAGE)
    private final RulesTesterTrace trace = new RulesTesterTrace();

    @Override
    public void save(Path folder, String fileName, byte[] content) {
        trace.record("Rules Tester: not saved: " + fileName + " (" + (content == null ? 0 : content.length)
                + " bytes) into " + folder + ".");
    }

}
