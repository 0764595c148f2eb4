/*
 * Keeps stored attachments keyed by their id, in insertion order, and looks one up by id.
 */
package msh.app.lib.attachments;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Library attachments by id.
 */
public class StoredAttachmentCollection {

    private final Map<String, StoredAttachment> attachments = new LinkedHashMap<>();

    public void putAttachment(StoredAttachment attachment) {
        // A second attachment with the same id replaces the first but keeps the first's place in
        // the order.
        attachments.put(attachment.getId(), attachment);
    }

    public Optional<StoredAttachment> findById(String id) {
        // A null id gives an empty Optional without a lookup, as an unknown id does.
        return Optional.ofNullable(id).map(attachments::get);
    }

}
