/*
 * Every step writes to the message's trace, so a caller can see why each rule did or did not act.
 * One Instant, taken at the start, is used for every schedule check of a message. The steps run in
 * a fixed order: a block from the policy rules stops the rest, and the disclaimer duplicate check
 * reads the body after any signature insertion. Signature and disclaimer rules both go through
 * AddSignatureAction with the settings' template collection. Policy actions go through one
 * PolicyActionRunner per run.
 */
package msh.app.lib;

import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.action.AddSignatureAction;
import msh.app.lib.action.AutoreplyAction;
import msh.app.lib.action.PolicyActionRunner;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.RuleBase;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.policyrules.PolicyRule;
import msh.app.lib.settings.policyrules.PolicyRuleGroup;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.templates.Template;
import msh.lib.base.iface.IContext;

/**
 * The rule engine of the milter and the Rules Tester. Under a valid licence: the policy rules, then, unless blocked,
 * the first applying signature rule, every applying disclaimer and autoresponder rule; each step traced.
 */
@Slf4j
public class RulesEngine {

    private final IContext context;
    private final IPostfixMilterSettings settings;
    private final ILicense license;

    public RulesEngine(IContext context, IPostfixMilterSettings settings, ILicense license) {
        this.context = context;
        this.settings = settings;
        this.license = license;
    }

    public void proceed(Message message) {
        // A null license and a null validity both count as invalid and are traced as "no license";
        // no rule of any kind runs then.
        ILicenseValid valid = Optional.ofNullable(license).map(ILicense::getLicenseValid).orElse(null);
        if (Objects.isNull(valid) || !valid.getValue()) {
            message.trace("License not valid (" + (Objects.isNull(valid) ? "no license" : valid.getReason())
                    + "): rules not applied.");
            return;
        }
        // Taken once, so that every rule's schedule is judged at the same moment for this message.
        Instant now = Instant.now();
        applyPolicyRules(message, now);
        // A block set by a policy action ends the run before any template insertion or automatic
        // reply.
        if (message.isBlocked()) {
            message.trace("Message blocked: " + message.getBlockReason());
            return;
        }
        applySignature(message, now);
        applyDisclaimers(message, now);
        applyAutoresponders(message, now);
    }

    /** Nothing runs after a rule that stops processing, or after the message is blocked. */
    private void applyPolicyRules(Message message, Instant now) {
        // Groups and their rules are walked in settings order; an inactive group is traced and
        // skipped without checking its rules.
        PolicyActionRunner runner = new PolicyActionRunner(context, settings);
        for (PolicyRuleGroup group : settings.getPolicyRules().getGroups()) {
            if (!group.isActive()) {
                message.trace("Policy rule group '" + group.getName() + "': inactive.");
                continue;
            }
            for (PolicyRule rule : group.getRules()) {
                if (!applies(rule, "Policy", message, now)) {
                    continue;
                }
                for (IActionDesc action : rule.getActions()) {
                    boolean done = runner.run(action, message);
                    // The trace names the action by its class name without the ActionDesc suffix,
                    // so BlockMessageActionDesc shows as "BlockMessage".
                    message.trace("Policy rule '" + rule.getName() + "': " + action.getClass().getSimpleName()
                            .replace("ActionDesc", "") + (done ? " done." : " failed."));
                    // Checked after every action, so a block also skips the rule's later actions
                    // and its stop-processing check.
                    if (message.isBlocked()) {
                        return;
                    }
                }
                if (rule.isStopProcessing()) {
                    message.trace("Policy rule '" + rule.getName() + "': later policy rules are not processed.");
                    return;
                }
            }
        }
    }

    private void applyAutoresponders(Message message, Instant now) {
        // Every applying autoresponder rule sends on its own; the collection's entries are cast,
        // so each must be an AutoresponderRule.
        for (IActionDesc desc : settings.getAutoresponderRules().getActions()) {
            AutoresponderRule rule = (AutoresponderRule) desc;
            if (applies(rule, "Autoresponder", message, now)) {
                boolean done = new AutoreplyAction(context, message, settings, rule.getId())
                        .proceed(rule.getAutoreplyMessageAction());
                message.trace("Autoresponder rule '" + rule.getName() + "': " + (done ? "reply sent." : "no reply sent."));
            }
        }
    }

    private void applySignature(Message message, Instant now) {
        for (IActionDesc desc : settings.getSignatureRules().getActions()) {
            SignatureRule rule = (SignatureRule) desc;
            if (applies(rule, "Signature", message, now)) {
                run(rule, "Signature", message, new AddSignatureActionDesc(rule.getTemplate().getTemplateId(),
                        rule.getPosition(), rule.getTemplate().getEncodingType()));
                // Only the first applying signature rule inserts its template; the loop ends here
                // whether or not the insertion succeeded.
                return;
            }
        }
    }

    private void applyDisclaimers(Message message, Instant now) {
        // Unlike signatures, every applying disclaimer rule is inserted, one after another in
        // settings order.
        for (IActionDesc desc : settings.getDisclaimerRules().getActions()) {
            DisclaimerRule rule = (DisclaimerRule) desc;
            if (!applies(rule, "Disclaimer", message, now)) {
                continue;
            }
            // The duplicate check runs only when the rule asks for it, and only for rules that
            // apply.
            if (rule.isNoDuplicatesEnabled() && alreadyHasDisclaimer(rule, message)) {
                message.trace("Disclaimer rule '" + rule.getName() + "': the message already has this disclaimer.");
                continue;
            }
            // Any position other than TOP, including null, maps to BOTTOM with a null value, so a
            // disclaimer is never placed by REGEX.
            TemplatePositionType position = rule.getPosition() == DisclaimerPositionType.TOP
                    ? TemplatePositionType.TOP : TemplatePositionType.BOTTOM;
            run(rule, "Disclaimer", message, new AddSignatureActionDesc(rule.getTemplate().getTemplateId(),
                    new TemplatePosition(position, null), rule.getTemplate().getEncodingType()));
        }
    }

    private void run(RuleBase rule, String kind, Message message, AddSignatureActionDesc action) {
        // A new AddSignatureAction is created per insertion; its boolean result only changes the
        // traced wording.
        boolean done = new AddSignatureAction(context, message, settings.getTemplatesDescCollection()).proceed(action);
        message.trace(kind + " rule '" + rule.getName() + "': " + (done ? "template inserted." : "template not inserted."));
    }

    /** Active, schedule on, conditions met, no exception met; traces why not. */
    boolean applies(RuleBase rule, String kind, Message message, Instant now) {
        String name = kind + " rule '" + rule.getName() + "': ";
        if (!rule.isActive()) {
            message.trace(name + "inactive.");
            return false;
        }
        // A rule without a scheduler is always on.
        if (Objects.nonNull(rule.getScheduler()) && !rule.getScheduler().isOn(now)) {
            message.trace(name + "outside its schedule.");
            return false;
        }
        try {
            // A null condition set matches every message.
            if (Objects.nonNull(rule.getConditions()) && !rule.getConditions().matches(message)) {
                message.trace(name + "conditions not met.");
                return false;
            }
            // Exceptions are evaluated only when present and non-empty, so an empty set never
            // excludes a message.
            if (Objects.nonNull(rule.getExceptions()) && !rule.getExceptions().isEmpty()
                    && rule.getExceptions().matches(message)) {
                message.trace(name + "an exception is met.");
                return false;
            }
        } catch (Exception e) {
            // Any failure while evaluating conditions or exceptions is logged and treated as the
            // rule not applying.
            log.error(e.getMessage(), e);
            message.trace(name + "conditions could not be evaluated: " + e.getMessage());
            return false;
        }
        message.trace(name + "applies.");
        return true;
    }

    /** When the message holds the rule's sensitivity (percent) of the disclaimer's distinct words, variables aside. */
    private boolean alreadyHasDisclaimer(DisclaimerRule rule, Message message) {
        // A template id that no longer resolves counts as no duplicate, so the disclaimer is still
        // added.
        Optional<Template> template = settings.getTemplatesDescCollection().findById(rule.getTemplate().getTemplateId());
        if (template.isEmpty()) {
            return false;
        }
        // Template variables such as {{name}} are blanked out first, so words inside placeholders
        // never count.
        Set<String> disclaimerWords = words(template.get().bodyAs(false).replaceAll("\\{\\{[^}]*}}", " "));
        // A disclaimer with no words left is never treated as present.
        if (disclaimerWords.isEmpty()) {
            return false;
        }
        try {
            Set<String> messageWords = words(MimeParts.plainText(message.getMimeMessage()));
            long found = disclaimerWords.stream().filter(messageWords::contains).count();
            // Sensitivity is forced into 1..100, so 0 behaves as 1 and 150 behaves as 100.
            int sensitivity = Math.clamp(rule.getNoDuplicatesSensitivity(), 1, 100);
            // The comparison uses integers. With 20 disclaimer words and sensitivity 80, finding
            // 16 gives 1600 >= 1600 (present), while 15 gives 1500 (absent).
            return found * 100 >= (long) sensitivity * disclaimerWords.size();
        } catch (Exception e) {
            // A body that cannot be read counts as no duplicate, so the disclaimer is still
            // inserted.
            log.error(e.getMessage(), e);
            return false;
        }
    }

    private static Set<String> words(String text) {
        // Lower-cased and split on every run of non-letter, non-digit characters, so "Hello, World
        // 2!" gives {hello, world, 2}. Repeats collapse, so counts are of distinct words.
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty())
                .collect(Collectors.toSet());
    }

}
