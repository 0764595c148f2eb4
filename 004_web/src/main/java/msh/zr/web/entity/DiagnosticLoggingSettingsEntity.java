/*
 * JPA mapping of the single diagnostic settings row; its columns carry the same names as the
 * DiagnosticLogsConfig builder fields the logger test sets.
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
 * The milter's diagnostic logging settings: one row, id "default".
 */
@Entity
@Table(name = "diagnostic_logging_settings")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DiagnosticLoggingSettingsEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "diagnostics_enabled", nullable = false)
    private boolean diagnosticsEnabled;

    /**
     * Age limit in days for stored events. In the logger test, 2 removes a three-day-old event
     * together with its dump file.
     */
    @Column(name = "logs_old", nullable = false)
    private int logsOld;

    @Column(name = "store_only_errors", nullable = false)
    private boolean storeOnlyErrors;

    /**
     * Each filter flag pairs with the string column that follows it. The sender filter matches
     * part of an address and ignores case.
     */
    @Column(name = "filter_by_sender_email", nullable = false)
    private boolean filterBySenderEmail;

    @Column(name = "filter_sender_email")
    private String filterSenderEmail;

    @Column(name = "filter_by_subject_word", nullable = false)
    private boolean filterBySubjectWord;

    @Column(name = "filter_subject_word")
    private String filterSubjectWord;

    @Column(name = "dump_messages_enabled", nullable = false)
    private boolean dumpMessagesEnabled;
}
