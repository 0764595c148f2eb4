/*
 * Loads attachment metadata rows from SQLite and pairs each with the bytes of a file in
 * attachmentsDir whose name is the row's id. Only rows whose file could be read are added. A
 * database error ends the scan, and the attachments collected up to that point are returned.
 */
package msh.zr.store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.attachments.StoredAttachmentCollection;

/**
 * Builds a {@link StoredAttachmentCollection} snapshot from the application SQLite database. Each attachment row holds
 * the metadata; the file content is read from {@code attachmentsDir} under a file named after the attachment id.
 * Attachments whose file is missing or unreadable are skipped.
 */
@RequiredArgsConstructor
@Slf4j
public class StoredAttachmentsReader {

    private final DataSource dataSource;

    private final Path attachmentsDir;

    /**
     * Returns a new collection on every call, which is empty if the query fails at once.
     */
    public StoredAttachmentCollection read() {
        StoredAttachmentCollection attachments = new StoredAttachmentCollection();
        String sql = "SELECT id, name, file_name, content_type FROM stored_attachments";

        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                String fileName = rs.getString("file_name");
                String contentType = rs.getString("content_type");

                // The attachment is built only when its content was read; a row without content is
                // dropped, not added with empty bytes.
                readContent(id).ifPresent(content -> attachments.putAttachment(
                        StoredAttachment.builder()
                                .id(id)
                                .name(name)
                                .fileName(fileName)
                                .contentType(contentType)
                                .content(content)
                                .build()));
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }

        return attachments;
    }

    /**
     * Resolves the id against the directory, so a row id of "a1" maps to attachmentsDir/a1. A
     * missing path, a directory or any exception while reading gives an empty result and a log
     * entry instead of an error.
     */
    private Optional<byte[]> readContent(String id) {
        Path file = attachmentsDir.resolve(id);

        if (!Files.isRegularFile(file)) {
            log.warn("Stored attachment file '{}' is missing, skipping the attachment.", file);
            return Optional.empty();
        }

        try {
            return Optional.of(Files.readAllBytes(file));
        } catch (Exception e) {
            log.error("Cannot read stored attachment file '{}'.", file, e);
            return Optional.empty();
        }
    }

}
