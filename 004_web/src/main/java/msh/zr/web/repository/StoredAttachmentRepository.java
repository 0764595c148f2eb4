/*
 * Spring Data JPA access to stored attachment rows, keyed by string id, listed by ascending name.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.StoredAttachmentEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StoredAttachmentRepository extends JpaRepository<StoredAttachmentEntity, String> {

    List<StoredAttachmentEntity> findAllByOrderByNameAsc();
}
