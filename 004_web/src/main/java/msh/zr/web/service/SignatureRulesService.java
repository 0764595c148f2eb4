/*
 * Binds the shared rule storage to the signature entity, item, condition and schedule classes. All
 * behaviour comes from RuleServiceSupport, which finds these classes through the type arguments
 * declared here.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import msh.zr.web.entity.SignatureRuleConditionEntity;
import msh.zr.web.entity.SignatureRuleEntity;
import msh.zr.web.entity.SignatureRuleScheduleEntryEntity;
import msh.zr.web.repository.SignatureRuleConditionRepository;
import msh.zr.web.repository.SignatureRuleRepository;
import msh.zr.web.repository.SignatureRuleScheduleEntryRepository;
import msh.zr.web.views.signaturerules.SignatureRuleItem;

import org.springframework.stereotype.Service;

/** Signature rules with their conditions, exceptions and schedule entries. */
@Service
public class SignatureRulesService extends RuleServiceSupport<SignatureRuleEntity, SignatureRuleItem,
        SignatureRuleConditionEntity, SignatureRuleScheduleEntryEntity> {

    public SignatureRulesService(SignatureRuleRepository rules, SignatureRuleConditionRepository conditions,
                                 SignatureRuleScheduleEntryRepository schedule, PolicyRuleConditionRegistry registry,
                                 ObjectMapper mapper) {
        // No extras hooks are overridden, so a signature rule's row, conditions, exceptions and
        // schedule entries are all that is stored.
        super(rules, conditions, schedule, registry, mapper);
    }

}
