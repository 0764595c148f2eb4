package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.protector.ThresholdStorage;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.protector.dto.ThresholdEntry;
import msh.lib.base.IntervalUnitType;

/**
 * {@link ThresholdStorage} backed by the {@code threshold_entries} / {@code threshold_entry_values} tables.
 * {@link #save(ThresholdEntries)} replaces the rows wholesale inside one transaction, and {@link #load()} rebuilds the
 * entries from them. Each entry's values are read back in {@code rowid} order, i.e. in the order they were written.
 */
@Slf4j
@AllArgsConstructor
public class SqliteThresholdStorage implements ThresholdStorage {

    private final DataSource dataSource;

    @Override
    public synchronized void save(ThresholdEntries thresholdEntries) {
        try (Connection connection = dataSource.getConnection()) {
            // Autocommit is off so the deletes and all inserts commit or roll back as one unit. A
            // failed save leaves the previous rows in place.
            connection.setAutoCommit(false);
            try {
                // The table is wiped first, so the stored set is exactly the given entries.
                // Entries no longer present are not left behind.
                clear(connection);
                for (ThresholdEntry entry : thresholdEntries) {
                    insertEntry(connection, entry);
                    insertValues(connection, entry);
                }
                connection.commit();
            }
            catch (SQLException e) {
                connection.rollback();
                // The exception is rethrown only to reach the outer catch. save() never passes an
                // SQLException to its caller; it only logs it.
                throw e;
            }
            finally {
                // Autocommit is restored before the connection is closed and handed back to the
                // DataSource.
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public synchronized ThresholdEntries load() {
        ThresholdEntries entries = new ThresholdEntries();
        try (Connection connection = dataSource.getConnection()) {
            // Each header costs one extra query for its values. On any SQLException the error is
            // logged and the entries built so far are returned, which may be none.
            for (Header header : readHeaders(connection)) {
                entries.add(ThresholdEntry.builder()
                        .id(header.id)
                        .count(header.count)
                        .intervalUnitType(header.intervalUnitType)
                        .values(readValues(connection, header.id))
                        .build());
            }
        }
        catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return entries;
    }

    private void clear(Connection connection) throws SQLException {
        // Value rows are deleted before the entry rows they refer to by entry_id.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_entry_values")) {
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM threshold_entries")) {
            statement.executeUpdate();
        }
    }

    private void insertEntry(Connection connection, ThresholdEntry entry) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO threshold_entries (id, count, interval_unit_type) VALUES (?, ?, ?)")) {
            statement.setString(1, entry.getId());
            statement.setInt(2, entry.getCount());
            // The enum constant name is stored, and load() reads it back with valueOf. Renaming a
            // constant makes old rows fall back to DAY.
            statement.setString(3, entry.getIntervalUnitType().name());
            statement.executeUpdate();
        }
    }

    private void insertValues(Connection connection, ThresholdEntry entry) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO threshold_entry_values (entry_id, value) VALUES (?, ?)")) {
            for (Long value : entry.getValues()) {
                statement.setString(1, entry.getId());
                // Values must be non-null. Unboxing a null Long throws NullPointerException, which
                // the SQLException handlers do not catch.
                statement.setLong(2, value);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private List<Header> readHeaders(Connection connection) throws SQLException {
        List<Header> headers = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT id, count, interval_unit_type FROM threshold_entries");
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

    // ORDER BY rowid ASC returns the values in the order they were inserted.
    private ArrayDeque<Long> readValues(Connection connection, String entryId) throws SQLException {
        ArrayDeque<Long> values = new ArrayDeque<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT value FROM threshold_entry_values WHERE entry_id = ? ORDER BY rowid ASC")) {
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
     * A null or unknown stored name maps to DAY instead of failing the whole load.
     */
    private IntervalUnitType intervalUnitType(String value) {
        try {
            return IntervalUnitType.valueOf(value);
        }
        catch (IllegalArgumentException | NullPointerException e) {
            return IntervalUnitType.DAY;
        }
    }

    // Scalar columns of one threshold_entries row.
    private record Header(String id, int count, IntervalUnitType intervalUnitType) {}
}
