/*
 * Spring Data JPA access to per-address user attribute rows keyed by string id, with email-ordered
 * listings, a case-insensitive email lookup and a bulk delete by domain.
 */
package msh.zr.web.repository;

import java.util.List;
import java.util.Optional;

import msh.zr.web.entity.UserAttributesEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserAttributesRepository extends JpaRepository<UserAttributesEntity, String> {

    List<UserAttributesEntity> findAllByOrderByEmailAsc();

    /** All addresses attached to a domain, alphabetically. */
    List<UserAttributesEntity> findAllByDomainIdOrderByEmailAsc(String domainId);

    Optional<UserAttributesEntity> findFirstByEmailIgnoreCase(String email);

    /**
     * A derived delete query, so the returned long is the number of rows removed.
     */
    long deleteAllByDomainId(String domainId);
}
