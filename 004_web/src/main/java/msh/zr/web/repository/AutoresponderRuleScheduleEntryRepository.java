package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.AutoresponderRuleScheduleEntryEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleScheduleEntryRepository extends JpaRepository<AutoresponderRuleScheduleEntryEntity, String> {

    List<AutoresponderRuleScheduleEntryEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    /**
     * Removes all of the rule's schedule entries; runs only in a caller's transaction.
     */
    void deleteAllByRuleId(String ruleId);

}
