package msh.app.lib.settings;

import msh.app.lib.ServerConfig;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRules;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.TemplateCollection;

/**
 * A snapshot of everything the rules need: server config, templates, attachments and the four kinds of rules.
 */
public interface IPostfixMilterSettings {

    ServerConfig getServerConfig();

    TemplateCollection getTemplatesDescCollection();

    StoredAttachmentCollection getAttachmentsDescCollection();

    PolicyRules getPolicyRules();

    SignatureRules getSignatureRules();

    DisclaimerRules getDisclaimerRules();

    AutoresponderRules getAutoresponderRules();

    /** Patterns that find where quoted text starts, used to place signatures; null means none. */
    SignaturePositionPatterns getSignaturePositionPatterns();

}
