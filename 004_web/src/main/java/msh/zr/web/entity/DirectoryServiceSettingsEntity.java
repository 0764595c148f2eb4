/*
 * JPA mapping of the single-row directory_service_settings table that holds the LDAP connection
 * values. Lombok generates the accessors and both constructors.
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
 * The Zimbra LDAP connection: one row, id "default".
 */
@Entity
@Table(name = "directory_service_settings")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryServiceSettingsEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    /**
     * Nullable. DirectorySyncJob skips every sync while this is null or has no text.
     */
    @Column(name = "host")
    private String host;

    /**
     * Primitive and non-null, so a no-arg instance holds 0 until a value is set.
     */
    @Column(name = "port", nullable = false)
    private int port;

    @Column(name = "bind_dn")
    private String bindDn;

    @Column(name = "password")
    private String password;

    @Column(name = "discovery_base_dn")
    private String discoveryBaseDn;

    /**
     * Primitive and non-null, so it reads false unless set.
     */
    @Column(name = "use_ssl", nullable = false)
    private boolean useSsl;
}
