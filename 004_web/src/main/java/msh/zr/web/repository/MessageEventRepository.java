/*
 * Spring Data store for message events keyed by Long, with listings ordered newest first.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.MessageEventEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageEventRepository extends JpaRepository<MessageEventEntity, Long> {

    List<MessageEventEntity> findAllByOrderByEventTimeDesc();

    /**
     * A row matches when any one of the four fields contains its own argument, ignoring case;
     * results come newest first.
     */
    List<MessageEventEntity> findByMshIdContainingIgnoreCaseOrQueueIdContainingIgnoreCaseOrSenderContainingIgnoreCaseOrSubjectContainingIgnoreCaseOrderByEventTimeDesc(
            String mshId,
            String queueId,
            String sender,
            String subject);

}
