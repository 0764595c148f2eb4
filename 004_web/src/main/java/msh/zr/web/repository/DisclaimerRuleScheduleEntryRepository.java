/*
 * Spring Data store for disclaimer rule schedule entries, read per rule in ascending sortOrder and
 * removed per rule with one derived delete.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.DisclaimerRuleScheduleEntryEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DisclaimerRuleScheduleEntryRepository extends JpaRepository<DisclaimerRuleScheduleEntryEntity, String> {

    List<DisclaimerRuleScheduleEntryEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);

}
