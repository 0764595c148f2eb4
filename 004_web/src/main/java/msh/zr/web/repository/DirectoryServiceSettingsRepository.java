/*
 * Spring Data CRUD store for directory service settings rows keyed by String id, with no custom
 * queries.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.DirectoryServiceSettingsEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DirectoryServiceSettingsRepository extends JpaRepository<DirectoryServiceSettingsEntity, String> {
}
