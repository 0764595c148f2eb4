/*
 * JPA mapping of stored_attachments, which holds only the metadata. The bytes live in a file named
 * by the id, so renaming or deleting a row must be matched on disk.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A library attachment; the bytes are the file {@code <install dir>/var/attachments/<id>}.
 */
@Entity
@Table(name = "stored_attachments")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoredAttachmentEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Kept separately from the id, which serves as the on-disk name.
     */
    @Column(name = "file_name", nullable = false)
    private String fileName;

    @Column(name = "content_type", nullable = false)
    private String contentType;

    /**
     * A long, so sizes beyond the int range fit.
     */
    @Column(name = "size", nullable = false)
    private long size;
}
