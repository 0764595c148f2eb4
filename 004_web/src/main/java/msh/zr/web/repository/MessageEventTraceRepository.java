/*
 * Spring Data CRUD store for message event trace rows keyed by Long, with no custom queries.
 */
package msh.zr.web.repository;

import msh.zr.web.entity.MessageEventTraceEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageEventTraceRepository extends JpaRepository<MessageEventTraceEntity, Long> {
}
