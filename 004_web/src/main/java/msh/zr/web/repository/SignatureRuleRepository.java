/*
 * Spring Data store for signature rules keyed by String id, listed in ascending sortOrder.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.SignatureRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignatureRuleRepository extends JpaRepository<SignatureRuleEntity, String> {

    List<SignatureRuleEntity> findAllByOrderBySortOrderAsc();

}
