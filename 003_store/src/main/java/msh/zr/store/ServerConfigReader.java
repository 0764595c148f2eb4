/*
 * Builds a ServerConfig from the server_config row and the diagnostic_logging_settings row whose
 * id is DEFAULT_ID, using a separate connection for each query. A failing query is logged rather
 * than thrown, so read() always returns a config. The fields of an absent or unreadable row are
 * left at whatever the builder defaults to.
 */
package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.ServerConfig;

/**
 * Reads the {@code server_config} row and the diagnostic logging settings of the application SQLite database into a
 * {@link ServerConfig}.
 */
@RequiredArgsConstructor
@Slf4j
public class ServerConfigReader {

    /**
     * Both tables are looked up by this key, and any other rows are ignored.
     */
    static final String DEFAULT_ID = "default";

    private final DataSource dataSource;

    public ServerConfig read() {
        ServerConfig.ServerConfigBuilder builder = ServerConfig.builder();
        String sql = "SELECT smtp_host, smtp_port FROM server_config WHERE id = ?";

        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, DEFAULT_ID);

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    builder.smtpHost(rs.getString("smtp_host"))
                            .smtpPort(rs.getInt("smtp_port"));
                }
            }
        } catch (SQLException e) {
            // The error is swallowed so that the diagnostic settings are still read and a config
            // is still built.
            log.error(e.getMessage(), e);
        }

        // The diagnostic settings are set only when their row was found; otherwise the builder
        // keeps its own default for them.
        readDiagnosticLogsConfig().ifPresent(builder::diagnosticLogsConfig);

        return builder.build();
    }

    /**
     * Returns empty when no row matches or the query fails. Under JDBC a NULL integer or boolean
     * column reads as 0 or false, so a row with NULL in diagnostics_enabled gives diagnostics off
     * rather than an error.
     */
    private Optional<DiagnosticLogsConfig> readDiagnosticLogsConfig() {
        String sql = "SELECT diagnostics_enabled, logs_old, store_only_errors, filter_by_sender_email, filter_sender_email, filter_by_subject_word, filter_subject_word, dump_messages_enabled FROM diagnostic_logging_settings WHERE id = ?";

        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, DEFAULT_ID);

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(DiagnosticLogsConfig.builder()
                            .diagnosticsEnabled(rs.getBoolean("diagnostics_enabled"))
                            .logsOld(rs.getInt("logs_old"))
                            .storeOnlyErrors(rs.getBoolean("store_only_errors"))
                            .filterBySenderEmail(rs.getBoolean("filter_by_sender_email"))
                            .filterSenderEmail(rs.getString("filter_sender_email"))
                            .filterBySubjectWord(rs.getBoolean("filter_by_subject_word"))
                            .filterSubjectWord(rs.getString("filter_subject_word"))
                            .dumpMessagesEnabled(rs.getBoolean("dump_messages_enabled"))
                            .build());
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }

        return Optional.empty();
    }

}
