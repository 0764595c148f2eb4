package msh.zr.web.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/** The derived queries of every rule kind's conditions table (conditions and exceptions, told apart by the flag). */
@NoRepositoryBean
public interface RuleConditionRepository<C> extends JpaRepository<C, String> {

    List<C> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    /** Needs the caller's transaction. */
    void deleteAllByRuleIdAndException(String ruleId, boolean exception);

}
