/*
 * JPA mapping of one autoresponder_rule_headers row, which the reader turns into a MimeHeader of
 * the reply.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An extra MIME header of an autoresponder rule's reply.
 */
@Entity
@Table(name = "autoresponder_rule_headers")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AutoresponderRuleHeaderEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    /**
     * Id of the owning autoresponder_rules row.
     */
    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * May be null; only the name column is required.
     */
    @Column(name = "value")
    private String value;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}
