/*
 * JPA mapping of domain_attributes, one row per directory domain. User and group rows carry a
 * domain_id column.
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
 * A Zimbra domain found by the directory sync; {@code last_synced_at} is an ISO instant or empty.
 */
@Entity
@Table(name = "domain_attributes")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DomainAttributesEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "base_dn")
    private String baseDn;

    @Column(name = "user_search_base")
    private String userSearchBase;

    @Column(name = "group_search_base")
    private String groupSearchBase;

    /**
     * Primitive, non-null counters, so they read 0 on a new instance.
     */
    @Column(name = "user_count", nullable = false)
    private int userCount;

    @Column(name = "group_count", nullable = false)
    private int groupCount;

    /**
     * Stored as plain text, not a timestamp type, so callers must parse it and allow for the empty
     * value.
     */
    @Column(name = "last_synced_at")
    private String lastSyncedAt;
}
