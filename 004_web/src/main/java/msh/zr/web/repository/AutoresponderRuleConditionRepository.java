/*
 * Autoresponder rule conditions, with every query inherited from RuleConditionRepository.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.AutoresponderRuleConditionEntity;

public interface AutoresponderRuleConditionRepository extends RuleConditionRepository<AutoresponderRuleConditionEntity> {
}
