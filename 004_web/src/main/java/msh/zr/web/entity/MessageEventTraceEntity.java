/*
 * Holds the trace text for a single event in its own table, keyed by an event id with no declared
 * JPA relationship.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "message_event_trace")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageEventTraceEntity {
    @Id
    @Column(name = "event_id")
    private Long eventId;

    /**
     * Mapped as a large object column.
     */
    @Lob
    @Column(name = "trace_text")
    private String traceText;
}
