/*
 * Spring Data store for domain attribute rows keyed by String id, listed alphabetically by name.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.DomainAttributesEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DomainAttributesRepository extends JpaRepository<DomainAttributesEntity, String> {

    List<DomainAttributesEntity> findAllByOrderByNameAsc();

}
