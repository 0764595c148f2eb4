/*
 * Policy rule schedule entries, with every query inherited from RuleScheduleRepository.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.PolicyRuleScheduleEntryEntity;

public interface PolicyRuleScheduleEntryRepository extends RuleScheduleRepository<PolicyRuleScheduleEntryEntity> {
}
