/*
 * Spring Data JPA access to test message rows, keyed by string id, listed with the newest creation
 * time first.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.TestMessageEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TestMessageRepository extends JpaRepository<TestMessageEntity, String> {

    List<TestMessageEntity> findAllByOrderByCreatedAtDesc();
}
