package msh.zr.web.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Read-only access to archived message bodies stored below the configured
 * logs directory.
 */
@Slf4j
@Component
public class MessageBodyStore {

    private final Path baseDir;

    public MessageBodyStore(@Value("${msh.zr.logs.path:}") String logsPath) {
        // A blank or unset path leaves baseDir null, so read always returns empty.
        this.baseDir = (Objects.isNull(logsPath) || logsPath.isBlank()) ? null : Path.of(logsPath);
    }

    /** The content of the file at a path relative to the logs directory, or empty. */
    public Optional<String> read(String relativeRef) {
        if (Objects.isNull(relativeRef) || relativeRef.isBlank() || Objects.isNull(baseDir)) {
            return Optional.empty();
        }
        // Normalizing removes "..", so the check below sees the real target. For example, "../x"
        // ends up outside baseDir and is rejected.
        Path file = baseDir.resolve(relativeRef).normalize();
        // Only files inside the logs directory may be read.
        if (!file.startsWith(baseDir.normalize()) || !Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // ISO-8859-1 maps every byte to one char, so the raw bytes survive unchanged.
            return Optional.of(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            // A read failure is logged and treated like a missing file.
            log.error(e.getMessage(), e);
            return Optional.empty();
        }
    }
}
