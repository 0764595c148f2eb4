package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.PolicyRuleScheduleEntryEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleScheduleEntryRepository extends JpaRepository<PolicyRuleScheduleEntryEntity, String> {

    List<PolicyRuleScheduleEntryEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    /**
     * Deletes all of the rule's schedule entries; needs a caller's transaction.
     */
    void deleteAllByRuleId(String ruleId);

}
