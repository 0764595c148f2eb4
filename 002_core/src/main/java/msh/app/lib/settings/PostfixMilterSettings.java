/*
 * A mutable settings snapshot whose Lombok getters meet IPostfixMilterSettings and whose setters
 * let it be filled field by field. No field has a default, so any part left unset reads as null.
 */
package msh.app.lib.settings;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.ServerConfig;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRules;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.TemplateCollection;

@Getter
@Setter
public class PostfixMilterSettings implements IPostfixMilterSettings {

    private ServerConfig serverConfig;
    private TemplateCollection templatesDescCollection;
    private StoredAttachmentCollection attachmentsDescCollection;
    private PolicyRules policyRules;
    private SignatureRules signatureRules;
    private DisclaimerRules disclaimerRules;
    private AutoresponderRules autoresponderRules;
    /**
     * Null here means no patterns.
     */
    private SignaturePositionPatterns signaturePositionPatterns;

}
