/*
 * Autoresponder schedule entries, with every query inherited from RuleScheduleRepository.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.AutoresponderRuleScheduleEntryEntity;

public interface AutoresponderRuleScheduleEntryRepository extends RuleScheduleRepository<AutoresponderRuleScheduleEntryEntity> {
}
