package msh.app.lib.req.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.EncodingConvertType;

/**
 * The template a rule inserts, with the encoding of the inserted text.
 */
@Getter
@AllArgsConstructor
public class TemplateReqDesc {

    private final String templateId;
    private final EncodingConvertType encodingType;

}
