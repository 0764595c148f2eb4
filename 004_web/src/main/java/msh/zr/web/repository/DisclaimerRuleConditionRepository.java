/*
 * Spring Data store for disclaimer rule conditions. The exception flag splits each rule's rows
 * into two lists, which are read in sortOrder and deleted separately.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.DisclaimerRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DisclaimerRuleConditionRepository extends JpaRepository<DisclaimerRuleConditionEntity, String> {

    List<DisclaimerRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    void deleteAllByRuleIdAndException(String ruleId, boolean exception);

}
