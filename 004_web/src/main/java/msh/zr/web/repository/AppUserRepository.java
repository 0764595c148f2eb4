/*
 * Spring Data JPA store for admin user rows keyed by String id. It supports lookups by username
 * and a count of enabled users with a role, excluding one id.
 */
package msh.zr.web.repository;

import java.util.List;
import java.util.Optional;

import msh.zr.web.entity.AppUserEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppUserRepository extends JpaRepository<AppUserEntity, String> {

    Optional<AppUserEntity> findByUsername(String username);

    boolean existsByUsername(String username);

    List<AppUserEntity> findAllByOrderByUsernameAsc();

    long countByRoleAndEnabledTrueAndIdNot(String role, String id);

}
