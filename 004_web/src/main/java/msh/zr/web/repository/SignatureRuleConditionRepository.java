package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.SignatureRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignatureRuleConditionRepository extends JpaRepository<SignatureRuleConditionEntity, String> {

    List<SignatureRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    /**
     * Deletes only the conditions or only the exceptions; the caller must hold a transaction.
     */
    void deleteAllByRuleIdAndException(String ruleId, boolean exception);

}
