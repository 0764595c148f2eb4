/*
 * Assembles a complete milter settings object by running one reader per kind of stored data and
 * putting each result into a fresh PostfixMilterSettings. The constructor wires every reader to
 * the same DataSource. It builds the condition, action and scheduler readers once and shares them
 * among the rule readers. read() holds no connection of its own and calls each sub-reader in turn,
 * so each call yields a new object built from the database as it stands at that time.
 */
package msh.zr.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;

import javax.sql.DataSource;

import msh.app.lib.settings.PostfixMilterSettings;
import msh.zr.store.rules.AutoresponderRulesReader;
import msh.zr.store.rules.DisclaimerRulesReader;
import msh.zr.store.rules.PolicyRulesReader;
import msh.zr.store.rules.RuleActionsReader;
import msh.zr.store.rules.RuleConditionsReader;
import msh.zr.store.rules.RuleSchedulerReader;
import msh.zr.store.rules.SignatureRulesReader;
import msh.zr.store.rules.TemplatesReader;

/**
 * Builds a {@link PostfixMilterSettings} snapshot from the application SQLite database.
 */
public class SqlitePostfixMilterSettingsReader {

    private final TemplatesReader templatesReader;
    private final StoredAttachmentsReader storedAttachmentsReader;
    private final PolicyRulesReader policyRulesReader;
    private final SignatureRulesReader signatureRulesReader;
    private final DisclaimerRulesReader disclaimerRulesReader;
    private final AutoresponderRulesReader autoresponderRulesReader;
    private final ServerConfigReader serverConfigReader;
    private final SignaturePositionPatternsReader signaturePositionPatternsReader;

    /**
     * attachmentsDir is passed only to the attachment reader, where file contents are looked up.
     * objectMapper goes to the condition and action readers and to the autoresponder reader.
     */
    public SqlitePostfixMilterSettingsReader(DataSource dataSource, ObjectMapper objectMapper, Path attachmentsDir) {
        RuleConditionsReader conditionsReader = new RuleConditionsReader(dataSource, objectMapper);
        RuleActionsReader actionsReader = new RuleActionsReader(dataSource, objectMapper);
        RuleSchedulerReader schedulerReader = new RuleSchedulerReader(dataSource);

        this.serverConfigReader = new ServerConfigReader(dataSource);
        this.signaturePositionPatternsReader = new SignaturePositionPatternsReader(dataSource);
        this.templatesReader = new TemplatesReader(dataSource);
        this.storedAttachmentsReader = new StoredAttachmentsReader(dataSource, attachmentsDir);
        // Only the policy rule reader receives the action reader; the signature, disclaimer and
        // autoresponder readers are given conditions and scheduling only.
        this.policyRulesReader = new PolicyRulesReader(dataSource, conditionsReader, actionsReader, schedulerReader);
        this.signatureRulesReader = new SignatureRulesReader(dataSource, conditionsReader, schedulerReader);
        this.disclaimerRulesReader = new DisclaimerRulesReader(dataSource, conditionsReader, schedulerReader);
        this.autoresponderRulesReader = new AutoresponderRulesReader(dataSource, conditionsReader, schedulerReader, objectMapper);
    }

    /**
     * Returns a new settings object on each call, never a shared one, which lets the caching
     * wrapper swap snapshots by reference.
     */
    public PostfixMilterSettings read() {
        PostfixMilterSettings settings = new PostfixMilterSettings();

        settings.setServerConfig(serverConfigReader.read());
        settings.setTemplatesDescCollection(templatesReader.read());
        settings.setAttachmentsDescCollection(storedAttachmentsReader.read());
        settings.setSignaturePositionPatterns(signaturePositionPatternsReader.read());

        settings.setPolicyRules(policyRulesReader.read());
        settings.setSignatureRules(signatureRulesReader.read());
        settings.setDisclaimerRules(disclaimerRulesReader.read());
        settings.setAutoresponderRules(autoresponderRulesReader.read());

        return settings;
    }

}
