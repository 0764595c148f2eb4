/*
 * Signature rule schedule entries, with every query inherited from RuleScheduleRepository.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.SignatureRuleScheduleEntryEntity;

public interface SignatureRuleScheduleEntryRepository extends RuleScheduleRepository<SignatureRuleScheduleEntryEntity> {
}
