/*
 * Spring Data JPA access to template rows, keyed by string id, listed by ascending sort order.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.TemplateEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TemplateRepository extends JpaRepository<TemplateEntity, String> {

    List<TemplateEntity> findAllByOrderBySortOrderAsc();
}
