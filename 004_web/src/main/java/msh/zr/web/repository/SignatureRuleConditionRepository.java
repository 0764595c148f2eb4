/*
 * Signature rule conditions, with every query inherited from RuleConditionRepository.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.SignatureRuleConditionEntity;

public interface SignatureRuleConditionRepository extends RuleConditionRepository<SignatureRuleConditionEntity> {
}
