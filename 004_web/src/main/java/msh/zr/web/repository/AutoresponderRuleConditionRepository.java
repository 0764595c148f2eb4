package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.AutoresponderRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleConditionRepository extends JpaRepository<AutoresponderRuleConditionEntity, String> {

    /**
     * The exception flag splits one rule's conditions into two separately ordered lists.
     */
    List<AutoresponderRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    /**
     * This derived delete declares no transaction, so the caller must supply one.
     */
    void deleteAllByRuleIdAndException(String ruleId, boolean exception);

}
