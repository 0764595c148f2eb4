/*
 * Immutable description of inserting a template at a position in a chosen encoding, built whole
 * through the Lombok all-args constructor.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.TemplatePosition;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Inserts a template into the message at a position.
 */
@Getter
@AllArgsConstructor
public class AddSignatureActionDesc implements IActionDesc {

    /**
     * Stored as given, since the generated constructor checks none of its arguments.
     */
    private final String templateId;
    private final TemplatePosition position;
    private final EncodingConvertType encodingType;

}
