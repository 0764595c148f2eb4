/*
 * Holds one stored attachment's id, names, content type and bytes; instances are made with the
 * builder and read through getters.
 */
package msh.app.lib.attachments;

import lombok.Builder;
import lombok.Getter;

/**
 * A library attachment with its content.
 */
@Getter
@Builder
public class StoredAttachment {

    private final String id;
    private final String name;
    private final String fileName;
    private final String contentType;
    private final byte[] content;

}
