/*
 * Spring Data CRUD store for diagnostic logging settings rows keyed by String id, with no custom
 * queries.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.DiagnosticLoggingSettingsEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DiagnosticLoggingSettingsRepository extends JpaRepository<DiagnosticLoggingSettingsEntity, String> {
}
