/*
 * JPA mapping of group_attributes, one row per distribution list. List-valued data is flattened
 * into single text columns.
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
 * A Zimbra distribution list; {@code member_ids} and {@code aliases} are joined by ZrDirectoryCache.
 */
@Entity
@Table(name = "group_attributes")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupAttributesEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "domain_id")
    private String domainId;

    /**
     * Non-null. Besides the id, this is the only required column.
     */
    @Column(name = "email", nullable = false)
    private String email;

    @Column(name = "name")
    private String name;

    /**
     * Nullable. The joined format is set by ZrDirectoryCache, so split it the same way when
     * reading.
     */
    @Column(name = "member_ids")
    private String memberIds;

    @Column(name = "aliases")
    private String aliases;
}
