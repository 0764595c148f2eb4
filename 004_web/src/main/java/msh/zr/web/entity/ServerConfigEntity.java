package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The SMTP server the milter sends generated messages through: one row, id "default".
 */
@Entity
@Table(name = "server_config")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerConfigEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "smtp_host")
    private String smtpHost;

    @Column(name = "smtp_port")
    private Integer smtpPort;
}
