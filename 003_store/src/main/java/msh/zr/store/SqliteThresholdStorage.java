/*
 * Persists the threshold entries in two SQLite tables and restores them, with both operations
 * synchronized on the instance so a load never runs during a save on the same object. save() wipes
 * the tables and rewrites every entry header and its value list in one transaction. load() reads
 * all headers first and then the values of each entry in insertion order. SQL failures in either
 * method are logged rather than thrown.
 */
package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.protector.ThresholdStorage;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.protector.dto.ThresholdEntry;
import msh.lib.base.IntervalUnitType;

/**
 * SQLite-backed {@link ThresholdStorage}. Each save replaces all stored rows within a single transaction, which is
 * rolled back if any write fails.
 *
 * <p>Storage layout:</p>
 * <ul>
 *   <li>{@code threshold_entries} - one row per entry (id, count, interval unit type)</li>
 *   <li>{@code threshold_entry_values} - one row per recorded value, keyed by entry id</li>
 * </ul>
 */
@RequiredArgsConstructor
@Slf4j
public class SqliteThresholdStorage implements ThresholdStorage {

    private final DataSource dataSource;

    @Override
    public synchronized void save(ThresholdEntries thresholdEntries) {
        try (Connection connection = dataSource.getConnection()) {
            // Autocommit is turned off so that the delete and all inserts commit together; a
            // failure anywhere leaves the previously saved rows in place.
            connection.setAutoCommit(false);

            try {
                clear(connection);

                for (ThresholdEntry entry : thresholdEntries) {
                    insertEntry(connection, entry);
                    insertValues(connection, entry);
                }

                connection.commit();
            } catch (SQLException e) {
                // Undoes the partial delete and inserts, then rethrows so that the outer handler
                // logs the error.
                connection.rollback();
                throw e;
            } finally {
                // Restores autocommit before the connection is closed, whether the save committed
                // or rolled back.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public synchronized ThresholdEntries load() {
        ThresholdEntries thresholdEntries = new ThresholdEntries();

        try (Connection connection = dataSource.getConnection()) {
            for (Header header : readHeaders(connection)) {
                thresholdEntries.add(ThresholdEntry.builder()
                        .id(header.id())
                        .count(header.count())
                        .intervalUnitType(header.intervalUnitType())
                        .values(readValues(connection, header.id()))
                        .build());
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }

        return thresholdEntries;
    }

    /**
     * Deletes the value rows before the entry rows they are keyed to.
     */
    private void clear(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_entry_values")) {
            statement.executeUpdate();
        }

        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_entries")) {
            statement.executeUpdate();
        }
    }

    private void insertEntry(Connection connection, ThresholdEntry entry) throws SQLException {
        String sql = "INSERT INTO threshold_entries (id, count, interval_unit_type) VALUES (?, ?, ?)";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, entry.getId());
            statement.setInt(2, entry.getCount());
            statement.setString(3, entry.getIntervalUnitType().name());
            statement.executeUpdate();
        }
    }

    /**
     * Adds one batched insert per value and sends them together. An entry with no values produces
     * an empty batch and no rows, and it is restored with an empty deque.
     */
    private void insertValues(Connection connection, ThresholdEntry entry) throws SQLException {
        String sql = "INSERT INTO threshold_entry_values (entry_id, value) VALUES (?, ?)";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Long value : entry.getValues()) {
                statement.setString(1, entry.getId());
                statement.setLong(2, value);
                statement.addBatch();
            }

            statement.executeBatch();
        }
    }

    /**
     * Collects all headers into a list before returning, so this result set is closed before the
     * per-entry value queries run on the same connection.
     */
    private List<Header> readHeaders(Connection connection) throws SQLException {
        List<Header> headers = new ArrayList<>();
        String sql = "SELECT id, count, interval_unit_type FROM threshold_entries";

        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                headers.add(new Header(
                        rs.getString("id"),
                        rs.getInt("count"),
                        intervalUnitType(rs.getString("interval_unit_type"))));
            }
        }

        return headers;
    }

    private ArrayDeque<Long> readValues(Connection connection, String entryId) throws SQLException {
        ArrayDeque<Long> values = new ArrayDeque<>();
        // Ordering by rowid returns values in the order insertValues added them, so the deque is
        // rebuilt with its original front and back.
        String sql = "SELECT value FROM threshold_entry_values WHERE entry_id = ? ORDER BY rowid ASC";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, entryId);

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getLong("value"));
                }
            }
        }

        return values;
    }

    /**
     * Falls back to DAY when the stored name is null or matches no constant, so one bad row does
     * not abort the whole load.
     */
    private IntervalUnitType intervalUnitType(String value) {
        try {
            return IntervalUnitType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            return IntervalUnitType.DAY;
        }
    }

    private record Header(String id, int count, IntervalUnitType intervalUnitType) {
    }

}
