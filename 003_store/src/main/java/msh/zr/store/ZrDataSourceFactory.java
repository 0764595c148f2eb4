package msh.zr.store;

import java.nio.file.Path;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * Creates the {@link DataSource} used to access the application SQLite database. The database is opened in WAL mode
 * with a busy timeout.
 */
@UtilityClass
public class ZrDataSourceFactory {

    /**
     * 30000 ms, so a connection waits up to 30 seconds on a locked database before failing as
     * busy.
     */
    private static final int BUSY_TIMEOUT_MS = 30000;

    public DataSource create(Path databasePath) {
        SQLiteConfig config = new SQLiteConfig();
        // WAL lets readers keep working while a writer commits.
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        config.setBusyTimeout(BUSY_TIMEOUT_MS);

        SQLiteDataSource dataSource = new SQLiteDataSource(config);
        // An absolute path keeps the URL independent of the working directory.
        dataSource.setUrl("jdbc:sqlite:" + databasePath.toAbsolutePath());

        return dataSource;
    }

}
