/*
 * Tests the SQLite message logger against a freshly migrated database in a temporary directory.
 * Each test logs entries under different diagnostic configs, then reads message_events back with
 * plain JDBC. One test checks which entries the filters let through; the other checks body dumps
 * and the removal of old events together with their dump files.
 */
package msh.zr.store;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.log.MessageLogEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteMessageLoggerTest {

    @TempDir
    Path dir;

    private DataSource dataSource;
    private SqliteMessageLogger logger;

    @BeforeEach
    void setUp() {
        // Migrating before the logger is built gives it the tables it writes to; JUnit gives each
        // test method its own temp dir, so every test starts on an empty database.
        dataSource = ZrDataSourceFactory.create(dir.resolve("msh-zr.db"));
        ZrMigrations.migrate(dataSource);
        logger = new SqliteMessageLogger(dataSource, dir.resolve("logs"));
    }

    @Test
    void filtersDecideWhatIsLogged() throws Exception {
        long now = System.currentTimeMillis();
        logger.log(entry(now, "Passed", "a@x.org", "Hi"), config(false, false, null, null, false, 0));
        logger.log(entry(now, "Passed", "a@x.org", "Hi"), config(true, true, null, null, false, 0));
        logger.log(entry(now, "Error", "b@x.org", "Hi"), config(true, true, null, null, false, 0));
        logger.log(entry(now, "Passed", "c@x.org", "Invoice 7"), config(true, false, "C@X", null, false, 0));
        logger.log(entry(now, "Passed", "d@x.org", "Hi"), config(true, false, "c@x", null, false, 0));
        logger.log(entry(now, "Passed", "e@x.org", "Invoice 8"), config(true, false, null, "invoice", false, 0));

        assertEquals(List.of("b@x.org|null", "c@x.org|null", "e@x.org|null"), events());
    }

    @Test
    void dumpsBodiesAndRemovesOldEvents() throws Exception {
        long old = System.currentTimeMillis() - 3 * 86_400_000L;
        // The entry is dated three days back with logsOld 0, and bodyRef reads it straight after,
        // so this call must leave the row in place.
        logger.log(entry(old, "Changed", "old@x.org", "Hi"), config(true, false, null, null, true, 0));
        String oldRef = bodyRef();
        // With logsOld 2, the three-day-old event is removed along with its dump file, leaving
        // only the new event.
        logger.log(entry(System.currentTimeMillis(), "Changed", "new@x.org", "Hi"), config(true, false, null, null, true, 2));

        assertEquals(List.of("new@x.org|" + bodyRef()), events());
        // The dump file is named by the stored reference and holds the entry's after body.
        assertEquals("after", Files.readString(dir.resolve("logs").resolve(bodyRef())));
        assertTrue(Files.notExists(dir.resolve("logs").resolve(oldRef)));
    }

    private static MessageLogEntry entry(long time, String status, String sender, String subject) {
        return new MessageLogEntry(time, "Message", "id", "Q1", 5, status, sender, "r@x.org", subject, "trace",
                "before".getBytes(), "after".getBytes());
    }

    private static DiagnosticLogsConfig config(boolean enabled, boolean onlyErrors, String sender, String word,
                                               boolean dump, int logsOld) {
        return DiagnosticLogsConfig.builder().diagnosticsEnabled(enabled).storeOnlyErrors(onlyErrors)
                .filterBySenderEmail(sender != null).filterSenderEmail(sender)
                .filterBySubjectWord(word != null).filterSubjectWord(word)
                .dumpMessagesEnabled(dump).logsOld(logsOld).build();
    }

    private String bodyRef() throws Exception {
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT body_after_ref FROM message_events ORDER BY id DESC")) {
            // The result of next is not checked, so bodyRef needs at least one event row.
            rs.next();
            return rs.getString(1);
        }
    }

    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT e.sender, e.body_after_ref, t.trace_text FROM message_events e"
                             + " JOIN message_event_trace t ON t.event_id = e.id ORDER BY e.id")) {
            while (rs.next()) {
                events.add(rs.getString(1) + "|" + rs.getString(2));
            }
        }
        return events;
    }

}
