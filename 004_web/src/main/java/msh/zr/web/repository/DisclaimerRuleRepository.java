/*
 * Spring Data store for disclaimer rules keyed by String id, listed in ascending sortOrder.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.DisclaimerRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DisclaimerRuleRepository extends JpaRepository<DisclaimerRuleEntity, String> {

    List<DisclaimerRuleEntity> findAllByOrderBySortOrderAsc();

}
