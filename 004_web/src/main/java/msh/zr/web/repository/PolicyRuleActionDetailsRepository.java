/*
 * Spring Data store for policy action detail rows. Rows are looked up by type and deleted either
 * by a set of action ids or by type.
 */
package msh.zr.web.repository;

import java.util.Collection;
import java.util.List;

import msh.zr.web.entity.PolicyRuleActionDetailsEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleActionDetailsRepository extends JpaRepository<PolicyRuleActionDetailsEntity, String> {

    List<PolicyRuleActionDetailsEntity> findAllByType(String type);

    void deleteAllByActionIdIn(Collection<String> actionIds);

    void deleteAllByType(String type);

}
