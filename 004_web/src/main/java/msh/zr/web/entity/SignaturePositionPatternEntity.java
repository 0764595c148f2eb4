package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A regular expression marking where quoted reply or forward text starts; {@code kind} is "TEXT" or "HTML".
 */
@Entity
@Table(name = "signature_position_patterns")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignaturePositionPatternEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "kind", nullable = false)
    private String kind;

    @Column(name = "pattern", nullable = false)
    private String pattern;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}
