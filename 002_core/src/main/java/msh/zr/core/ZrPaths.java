package msh.zr.core;

import java.nio.file.Path;
import java.util.Objects;

public final class ZrPaths {

    private ZrPaths() {}

    /**
     * Resolves the database path.
     *
     * Precedence:
     * 1) configured path (if not null or blank)
     * 2) installDirPath/msh-zr.db
     *
     * @param installDirPath installer dir
     * @param configuredPath config provider path, may be null/blank
     * @return non-null database path
     */
    public static Path databasePath(String installDirPath, String configuredPath) {
        // Whitespace-only values count as absent and fall back to the install directory.
        if (Objects.nonNull(configuredPath) && !configuredPath.isBlank()) {
            return Path.of(configuredPath);
        }
        // Same filename as ZrApp.DEFAULT_DB_FILENAME; installDirPath is only read when no
        // configured path applies.
        return Path.of(installDirPath)
            .resolve("msh-zr.db");
    }

    /**
     * Resolves the attachments directory as installDirPath/var/attachments.
     *
     * @param installDirPath installer dir
     * @return non-null attachments directory path
     */
    public static Path attachmentsDirPath(String installDirPath) {
        // Only builds the path; the directory is neither checked nor created.
        return Path.of(installDirPath)
            .resolve("var")
            .resolve("attachments");
    }
}
