/*
 * Spring Data store for group attribute rows, listed by email either across all rows or within one
 * domain.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.GroupAttributesEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GroupAttributesRepository extends JpaRepository<GroupAttributesEntity, String> {

    List<GroupAttributesEntity> findAllByOrderByEmailAsc();

    List<GroupAttributesEntity> findAllByDomainIdOrderByEmailAsc(String domainId);

    /**
     * Returns how many rows were removed, 0 when the domain has none.
     */
    long deleteAllByDomainId(String domainId);

}
