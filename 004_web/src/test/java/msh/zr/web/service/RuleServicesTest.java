/*
 * Saves one rule each of three kinds, signature, disclaimer and autoresponder, through their
 * services, and reads all three back with PostfixMilterSettingsService.buildSettings. add fills an
 * item's shared fields and one kind-specific field from a map through Jackson, then stores it with
 * a size condition, a size exception and a daily schedule entry. check asserts the parts the kinds
 * share on the first rule of each list. The test itself asserts each kind-specific field.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;

import msh.app.lib.*;
import msh.app.lib.settings.RuleBase;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.store.rules.conditions.MessageSizeConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.config.PersistenceConfig;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;
import msh.zr.web.views.disclaimerrules.DisclaimerRuleItem;
import msh.zr.web.views.policyrules.*;
import msh.zr.web.views.policyrules.conditions.handlers.MessageSizeConditionHandler;
import msh.zr.web.views.signaturerules.SignatureRuleItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.*;
import org.springframework.transaction.annotation.*;

/** Each kind's rule saved by its service, as the store's settings reader reads it (committed: no test transaction). */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Transactional(propagation = Propagation.NOT_SUPPORTED)
@Import({PersistenceConfig.class, PolicyRuleConditionRegistry.class, MessageSizeConditionHandler.class,
        SignatureRulesService.class, DisclaimerRulesService.class, AutoresponderRulesService.class,
        PostfixMilterSettingsService.class})
class RuleServicesTest {

    @TempDir
    static Path installDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("msh.zr.install.dir", installDir::toString);
    }

    @Autowired SignatureRulesService signatures;
    @Autowired DisclaimerRulesService disclaimers;
    @Autowired AutoresponderRulesService autoresponders;
    @Autowired PostfixMilterSettingsService reader;
    // Used only to copy map values onto rule items by property name.
    @Autowired ObjectMapper mapper;

    // Greater than 5 KB and used as both condition and exception, so check compares the result
    // against its milter descriptor.
    static final MessageSizeConditionItem SIZE = new MessageSizeConditionItem(5, SizeUnit.KB, ComparisonType.GT);

    @Test
    void eachKindIsReadBackBySettingsReader() throws Exception {
        // Added with REGEX as the position type, the value checked after buildSettings; the rule
        // is then read back and passed unchanged to updateRule.
        add(signatures, new SignatureRuleItem(), "s", "positionType", "REGEX");
        // Saved again as an edit does.
        signatures.updateRule(signatures.getRule("s").orElseThrow(), signatures.getConditions("s"),
                signatures.getExceptions("s"), signatures.getScheduleEntries("s"));
        add(disclaimers, new DisclaimerRuleItem(), "d", "position", "TOP");
        var reply = new AutoresponderRuleItem();
        // Headers and attachments belong only to the autoresponder item, and are compared below
        // with MimeHeader and MilterFile values.
        reply.setHeaders(List.of(MimeHeader.of("X-Auto", "yes")));
        reply.setAttachments(List.of(new AttachmentEntry("att", "terms.pdf")));
        add(autoresponders, reply, "a", "sendSeveral", "SEND_ONE");

        var settings = reader.buildSettings();
        // The kind-specific values set in add arrive in the settings: REGEX as the signature
        // position type, and TOP as the disclaimer position.
        assertThat(check(settings.getSignatureRules().getActions())).extracting("position.type").isEqualTo(TemplatePositionType.REGEX);
        assertThat(check(settings.getDisclaimerRules().getActions())).extracting("position").isEqualTo(DisclaimerPositionType.TOP);
        assertThat(check(settings.getAutoresponderRules().getActions())).extracting("autoreplyMessageAction")
                .extracting("autoreplySendSeveral", "headers", "attachments").containsExactly(AutoreplySendSeveralType.SEND_ONE,
                        List.of(MimeHeader.of("X-Auto", "yes")), List.of(new MilterFile("att", "terms.pdf")));
    }

    private <T> void add(RuleStore<T> store, T item, String id, String key, String value) throws Exception {
        // updateValue writes the map's values onto the properties of the existing item. key and
        // value set the one field that differs by kind, for example position TOP for the
        // disclaimer.
        mapper.updateValue(item, Map.of("id", id, "name", id, "alwaysOn", false, "exceptionMatchMode", "any-met", key, value));
        // Condition ids take the suffixes c and x, so the condition and exception ids within a
        // rule, and across the three rules, differ.
        store.addRule(item, condition(id + "c"), condition(id + "x"), List.of(new PolicyRuleScheduleEntryItem(id,
                LocalDate.of(2030, 1, 1), LocalDate.of(2030, 1, 9), true, null, null, TimeRangePattern.DAILY, Set.of(WeekDays.MONDAY))));
    }

    private static Object check(List<?> actions) {
        // Only the first rule of the list is checked; each list here holds the one rule that was
        // added.
        var rule = (RuleBase) actions.getFirst();
        // Conditions come back as ALL and exceptions as ANY, matching the any-met mode set in add.
        assertThat(rule).extracting("conditions", "conditions.anyOrAllType", "exceptions.anyOrAllType", "scheduler.alwaysOn")
                .containsExactly(List.of(SIZE.toMilterDesc()), AnyOrAllType.ALL, AnyOrAllType.ANY, false);
        // The single schedule entry keeps its end date and its weekday.
        assertThat(rule.getScheduler().getCustomEntries()).singleElement().extracting("dateTo", "weekDays")
                .containsExactly(LocalDate.of(2030, 1, 9), Set.of(WeekDays.MONDAY));
        return rule;
    }

    private static List<PolicyRuleConditionItem> condition(String id) {
        return List.of(new PolicyRuleConditionItem(id, PolicyRuleConditionType.MESSAGE_SIZE, SIZE));
    }

}
