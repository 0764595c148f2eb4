/*
 * Stores one message event per log call: a row in message_events and its trace in
 * message_event_trace, committed together, plus the before and after bodies as .eml files when
 * dumping is enabled, with their relative paths kept in the row. Given a config, an hourly purge
 * of old events, traces and body files runs first, then the filters decide whether the event is
 * kept; with a null config every event is logged without bodies and nothing is purged. log is
 * synchronized, so the purge timestamp and each insert sequence are serialised per instance. SQL
 * and file errors are logged, not thrown.
 */
package msh.zr.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.log.MessageLogEntry;
import msh.app.lib.log.iface.IMessageLogger;

/**
 * Logs message events with their trace into the database, and the bodies as files under {@code bodies/<day>/}.
 */
@Slf4j
@RequiredArgsConstructor
public class SqliteMessageLogger implements IMessageLogger {

    private final DataSource dataSource;
    /**
     * Base for every body reference: writeBody writes and deleteBody deletes relative to it.
     */
    private final Path diagnosticLogsDir;

    /**
     * One hour in milliseconds, the least gap between purges.
     */
    private static final long PURGE_INTERVAL_MS = 3_600_000L;

    /**
     * Starts at 0, so the first log call with a positive logsOld purges at once.
     */
    private long lastPurgeMillis;

    @Override
    public synchronized void log(MessageLogEntry entry, DiagnosticLogsConfig config) {
        if (Objects.nonNull(config)) {
            // The purge runs before filtering, so events that are not stored still trigger it.
            purge(config.getLogsOld());
            if (!wanted(entry, config)) {
                return;
            }
        }
        // A null config never dumps bodies.
        boolean bodies = Objects.nonNull(config) && config.isDumpMessagesEnabled();
        String sql = "INSERT INTO message_events (event_time, type, msh_id, queue_id, process_time_ms, status, sender,"
                + " recipients, subject, body_before_ref, body_after_ref) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = dataSource.getConnection()) {
            // Auto-commit is off so the event row and its trace commit together; a failing trace
            // insert rolls the event back.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                statement.setLong(1, entry.eventTime());
                statement.setString(2, text(entry.type()));
                statement.setString(3, text(entry.mshId()));
                statement.setString(4, text(entry.queueId()));
                statement.setInt(5, entry.processTimeMs());
                statement.setString(6, text(entry.status()));
                statement.setString(7, text(entry.sender()));
                statement.setString(8, text(entry.recipients()));
                statement.setString(9, text(entry.subject()));
                // writeBody returns null when the body is null or cannot be written, leaving that
                // column null.
                statement.setString(10, bodies ? writeBody(entry, "before", entry.bodyBefore()) : null);
                statement.setString(11, bodies ? writeBody(entry, "after", entry.bodyAfter()) : null);
                statement.executeUpdate();

                long eventId;
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // One row was inserted, so one generated key is read, and it links the trace
                    // to the event.
                    keys.next();
                    eventId = keys.getLong(1);
                }
                try (PreparedStatement trace = connection.prepareStatement(
                        "INSERT INTO message_event_trace (event_id, trace_text) VALUES (?, ?)")) {
                    trace.setLong(1, eventId);
                    trace.setString(2, entry.trace());
                    trace.executeUpdate();
                }
                connection.commit();
            } catch (SQLException e) {
                // Rolled back, then rethrown to the outer catch, which logs it.
                connection.rollback();
                throw e;
            } finally {
                // Runs on success and on failure, so the connection is closed with auto-commit on
                // again.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    private boolean wanted(MessageLogEntry entry, DiagnosticLogsConfig config) {
        // Every enabled filter must pass: diagnostics on; with only-errors set, the status must
        // equal STATUS_ERROR; sender and subject filters match by substring.
        return config.isDiagnosticsEnabled()
                && (!config.isStoreOnlyErrors() || MessageLogEntry.STATUS_ERROR.equals(entry.status()))
                && (!config.isFilterBySenderEmail() || contains(entry.sender(), config.getFilterSenderEmail()))
                && (!config.isFilterBySubjectWord() || contains(entry.subject(), config.getFilterSubjectWord()));
    }

    private static boolean contains(String value, String filter) {
        // A null or blank filter accepts everything; otherwise the trimmed filter and the value,
        // null read as empty, are compared in lower case, so filter " Invoice " matches subject
        // "Your invoice #12".
        return Objects.isNull(filter) || filter.isBlank()
                || text(value).toLowerCase(Locale.ROOT).contains(filter.trim().toLowerCase(Locale.ROOT));
    }

    /** At most hourly, removes events older than {@code logsOld} days (0 keeps all) with traces and bodies. */
    private void purge(int logsOld) {
        long now = System.currentTimeMillis();
        // With logsOld 30 and the last purge 40 minutes ago, nothing happens; after an hour the
        // cutoff is now minus 30 × 86,400,000 = 2,592,000,000 ms.
        if (logsOld <= 0 || now - lastPurgeMillis < PURGE_INTERVAL_MS) {
            return;
        }
        // Stamped before the work, so a failing purge waits for the next hour before trying again.
        lastPurgeMillis = now;
        // The long literal makes the multiplication long, so large day counts cannot overflow int.
        long before = now - logsOld * 86_400_000L;
        try (Connection connection = dataSource.getConnection()) {
            // Body files are deleted first, while the rows naming them still exist.
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT body_before_ref, body_after_ref FROM message_events WHERE event_time < ?")) {
                select.setLong(1, before);
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        deleteBody(rs.getString("body_before_ref"));
                        deleteBody(rs.getString("body_after_ref"));
                    }
                }
            }
            // Traces are deleted before their events, picked through the same cutoff in a
            // subquery.
            try (PreparedStatement trace = connection.prepareStatement(
                    "DELETE FROM message_event_trace WHERE event_id IN (SELECT id FROM message_events WHERE event_time < ?)");
                 PreparedStatement events = connection.prepareStatement("DELETE FROM message_events WHERE event_time < ?")) {
                trace.setLong(1, before);
                trace.executeUpdate();
                events.setLong(1, before);
                events.executeUpdate();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    private void deleteBody(String ref) {
        if (Objects.nonNull(ref)) {
            try {
                // A missing file is not an error; other I/O errors are warned about and the
                // remaining files are still tried.
                Files.deleteIfExists(diagnosticLogsDir.resolve(ref));
            } catch (IOException e) {
                log.warn("Cannot delete message body {}", ref, e);
            }
        }
    }

    /** The event columns are NOT NULL. */
    private static String text(String value) {
        // Null becomes an empty string.
        return Objects.isNull(value) ? "" : value;
    }

    /** The written file's path relative to the logs directory, or null. */
    private String writeBody(MessageLogEntry entry, String suffix, byte[] body) {
        if (Objects.isNull(body)) {
            return null;
        }
        // The day folder comes from the event time in the system zone, as an ISO date.
        String day = LocalDate.ofInstant(Instant.ofEpochMilli(entry.eventTime()), ZoneId.systemDefault()).toString();
        // A random UUID keeps names apart for the many events of one day, and the suffix tells
        // before from after.
        Path relative = Path.of("bodies", day, UUID.randomUUID() + "-" + suffix + ".eml");
        try {
            Path file = diagnosticLogsDir.resolve(relative);
            // Creates the day folder the first time a body is written for that day.
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            // The relative path is what purge later resolves against the same directory.
            return relative.toString();
        } catch (IOException e) {
            log.error("Cannot write message body {}", relative, e);
            return null;
        }
    }

}
