package msh.zr.web.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/** The derived queries of every rule kind's schedule entries table. */
@NoRepositoryBean
public interface RuleScheduleRepository<S> extends JpaRepository<S, String> {

    List<S> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    /** Needs the caller's transaction. */
    void deleteAllByRuleId(String ruleId);

}
