package msh.zr.web.views.attachments;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A library attachment: its display name, the uploaded file name, content type and size in bytes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoredAttachmentItem {
	private String id;
	private String name;
	private String fileName;
	private String contentType;
	private long size;
}
