/*
 * Maps one row of the message_events table to a JPA entity whose Lombok-generated accessors,
 * equals and hashCode cover every field, so instances can be built with either constructor and
 * persisted directly.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "message_events")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageEventEntity {
    @Id
    private Long id;

    @Column(name = "event_time", nullable = false)
    private long eventTime;

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "msh_id", nullable = false)
    private String mshId;

    @Column(name = "queue_id", nullable = false)
    private String queueId;

    @Column(name = "process_time_ms", nullable = false)
    private int processTimeMs;

    @Column(name = "status", nullable = false)
    private String status;

    @Column(name = "sender", nullable = false)
    private String sender;

    @Column(name = "recipients", nullable = false)
    private String recipients;

    @Column(name = "subject", nullable = false)
    private String subject;

    /**
     * The two body reference columns are the only ones in this table left nullable.
     */
    @Column(name = "body_before_ref")
    private String bodyBeforeRef;

    @Column(name = "body_after_ref")
    private String bodyAfterRef;
}
