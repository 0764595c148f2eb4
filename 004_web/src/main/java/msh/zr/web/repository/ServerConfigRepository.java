/*
 * Spring Data CRUD store for server configuration rows keyed by String id, with no custom queries.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.ServerConfigEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServerConfigRepository extends JpaRepository<ServerConfigEntity, String> {
}
