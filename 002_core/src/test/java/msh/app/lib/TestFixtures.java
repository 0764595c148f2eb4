/*
 * Builds the objects the engine tests share: settings with every collection present but empty, a
 * licence marked valid and full, requirement collections, active policy rules placed in groups
 * inside the settings, and conversions between raw text, bytes and MimeMessage. A test usually
 * starts from emptySettings, adds rules with group and policyRule built on reqs, wraps a parsed
 * message with message, and after processing calls reparse to see the message as it leaves. Every
 * MimeMessage built here uses the single SESSION, and the class holds no other state.
 */
package msh.app.lib;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.license.LicenseType;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.SignaturePositionPatterns;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.*;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.TemplateCollection;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;

/** Settings, licence, rules and MIME messages the engine tests share. */
public final class TestFixtures {

    /**
     * Created once from empty properties and passed to every MimeMessage constructor in this
     * class.
     */
    public static final Session SESSION = Session.getInstance(new Properties());

    private TestFixtures() {}

    /** Settings with every rule list and collection empty. */
    public static PostfixMilterSettings emptySettings() {
        // Each collection is set explicitly so tests can reach lists such as
        // getPolicyRules().getGroups() without null checks; group depends on the policy rules
        // being set here.
        PostfixMilterSettings settings = new PostfixMilterSettings();
        settings.setTemplatesDescCollection(new TemplateCollection());
        settings.setAttachmentsDescCollection(new StoredAttachmentCollection());
        settings.setPolicyRules(new PolicyRules());
        settings.setSignatureRules(new SignatureRules());
        settings.setDisclaimerRules(new DisclaimerRules());
        settings.setAutoresponderRules(new AutoresponderRules());
        settings.setSignaturePositionPatterns(new SignaturePositionPatterns());
        return settings;
    }

    public static License validLicense() {
        License license = new License();
        // Validity is true with no reason attached, and the type is FULL.
        license.setLicenseValid(new LicenseValid(true, null));
        license.setLicenseType(LicenseType.FULL);
        return license;
    }

    /**
     * The varargs go into the collection in argument order; with no arguments the collection stays
     * empty.
     */
    public static ReqDescCollection reqs(AnyOrAllType type, IReqDesc... reqs) {
        ReqDescCollection collection = new ReqDescCollection(type);
        collection.addAll(List.of(reqs));
        return collection;
    }

    public static PolicyRule policyRule(String name, boolean stop, ReqDescCollection conditions,
                                        IActionDesc... actions) {
        // The rule is always active, and stop sets whether processing stops after it.
        PolicyRule rule = new PolicyRule(name);
        rule.setActive(true);
        rule.setStopProcessing(stop);
        rule.setConditions(conditions);
        // A new action collection is set before adding, so the rule holds exactly the given
        // actions, in argument order.
        rule.setActions(new ActionDescCollection());
        rule.getActions().addAll(List.of(actions));
        return rule;
    }

    public static void group(PostfixMilterSettings settings, String name, boolean active, PolicyRule... rules) {
        // The group's first two constructor arguments both get the same name, and it is active
        // only as passed.
        PolicyRuleGroup group = new PolicyRuleGroup(name, name, active);
        group.getRules().addAll(List.of(rules));
        // The group is appended to the existing groups, so two calls add two groups in call order.
        settings.getPolicyRules().getGroups().add(group);
    }

    public static MimeMessage parse(String raw) throws Exception {
        // The text is encoded as UTF-8 before parsing, so non-ASCII characters in a raw test
        // message reach the parser as UTF-8 bytes.
        return new MimeMessage(SESSION, new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] bytes(MimeMessage mime) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mime.writeTo(out);
        return out.toByteArray();
    }

    /** The message written and parsed again, as the milter sends it on. */
    public static MimeMessage reparse(MimeMessage mime) throws Exception {
        return new MimeMessage(SESSION, new ByteArrayInputStream(bytes(mime)));
    }

    /**
     * Takes the engine's Message and reparses its MimeMessage.
     */
    public static MimeMessage reparse(Message message) throws Exception {
        return reparse(message.getMimeMessage());
    }

    public static Message message(MimeMessage mime, String sender, String... recipients) throws Exception {
        // The recipients are joined with commas and parsed as one address list, so a single
        // argument may itself hold several comma-separated addresses; InternetAddress.parse throws
        // AddressException on a malformed one.
        return new Message(mime, new InternetAddress(sender),
                List.of(InternetAddress.parse(String.join(",", recipients))));
    }

}
