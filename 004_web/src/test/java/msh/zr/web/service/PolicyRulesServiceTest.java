/*
 * Saves a policy rule group through PolicyRulesService, then reads it back with
 * PostfixMilterSettingsService.buildSettings. The group holds one rule with two actions, a size
 * condition, a size exception and a schedule. The class runs without a test transaction, so each
 * save commits, the reader sees it, and the rows stay until removeGroup deletes them at the end.
 * The test also checks the stored action payload, and that AttachmentsService finds the rule by
 * the attachment it uses.
 */
package msh.zr.web.service;

import static msh.zr.store.rules.actions.PolicyRuleActionType.*;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;

import msh.app.lib.*;
import msh.app.lib.action.desc.*;
import msh.zr.store.rules.actions.*;
import msh.zr.store.rules.conditions.*;
import msh.zr.web.config.PersistenceConfig;
import msh.zr.web.repository.PolicyRuleActionDetailsRepository;
import msh.zr.web.views.policyrules.*;
import msh.zr.web.views.policyrules.conditions.handlers.MessageSizeConditionHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.*;
import org.springframework.transaction.annotation.*;

/** A group's rule saved with its actions, as the store's settings reader reads it (committed: no test transaction). */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Transactional(propagation = Propagation.NOT_SUPPORTED)
@Import({PersistenceConfig.class, PolicyRuleConditionRegistry.class, MessageSizeConditionHandler.class,
        PolicyRulesService.class, AttachmentsService.class, PostfixMilterSettingsService.class})
class PolicyRulesServiceTest {

    @TempDir
    static Path installDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("msh.zr.install.dir", installDir::toString);
    }

    // reader builds the settings that the store reads, and details gives access to the stored
    // action rows.
    @Autowired PolicyRulesService service;
    @Autowired AttachmentsService attachments;
    @Autowired PostfixMilterSettingsService reader;
    @Autowired PolicyRuleActionDetailsRepository details;

    @Test
    void groupRuleWithActionsIsReadBack() {
        service.saveGroup(new PolicyRuleGroupItem("g", "Group", true));
        var rule = new PolicyRuleItem();
        rule.setId("r");
        rule.setGroupId("g");
        rule.setName("Rule");
        rule.setStopProcessing(true);
        rule.setAlwaysOn(false);
        // One action with a payload and one without, both read back as descriptors below.
        rule.setActions(List.of(new PolicyRuleItem.Action(ADD_ATTACHMENT, new AttachAddActionItem("att", null)),
                new PolicyRuleItem.Action(MOVE_ALL_RECIPIENTS_TO_BCC, new MoveAllRecipientsToBccActionItem())));
        // Greater than 5 KB; the same item serves as both the condition and the exception.
        var size = new MessageSizeConditionItem(5, SizeUnit.KB, ComparisonType.GT);
        service.addRule(rule, List.of(new PolicyRuleConditionItem("c", PolicyRuleConditionType.MESSAGE_SIZE, size)),
                List.of(new PolicyRuleConditionItem("x", PolicyRuleConditionType.MESSAGE_SIZE, size)),
                List.of(new PolicyRuleScheduleEntryItem("s", LocalDate.of(2030, 1, 1), LocalDate.of(2030, 1, 9), true,
                        null, null, TimeRangePattern.DAILY, Set.of(WeekDays.MONDAY))));

        // The first group of the settings built from the committed rows.
        var group = reader.buildSettings().getPolicyRules().getGroups().getFirst();
        assertThat(group).extracting("name", "active").containsExactly("Group", true);
        // The condition and the exception both come back as the size item's milter descriptor, and
        // alwaysOn false is read from the scheduler.
        assertThat(group.getRules()).singleElement()
                .extracting("name", "stopProcessing", "conditions", "exceptions", "scheduler.alwaysOn", "actions")
                .containsExactly("Rule", true, List.of(size.toMilterDesc()), List.of(size.toMilterDesc()), false,
                        List.of(new AttachAddActionDesc("att", null), new MoveAllRecipientsToBccActionDesc()));
        // An action with no settings is stored with the empty JSON object as its payload.
        assertThat(details.findAllByType(MOVE_ALL_RECIPIENTS_TO_BCC.getValue())).extracting("payload").containsExactly("{}");
        assertThat(attachments.usedByRuleNames("att")).containsExactly("Rule");

        // Removing the group also removes its rule and all stored action rows, as the two checks
        // show.
        service.removeGroup("g");
        assertThat(reader.buildSettings().getPolicyRules().getGroups()).isEmpty();
        assertThat(details.findAll()).isEmpty();
    }

}
