package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Rules Tester message: {@code created_at} in epoch milliseconds, {@code payload} the JSON of the test message.
 */
@Entity
@Table(name = "test_messages")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestMessageEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "created_at", nullable = false)
    private long createdAt;

    @Column(name = "payload")
    private String payload;
}
