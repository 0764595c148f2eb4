/*
 * Checks that db-scheduler works on a fresh SQLite file built by ZrDataSourceFactory and migrated
 * by ZrMigrations, using SqliteJdbcCustomization. A recurring task with a one-second fixed delay
 * counts down a latch of two, so the test passes only after two runs within twenty seconds. The
 * scheduler is stopped in finally either way, then the task's row in scheduled_tasks is read back
 * to check its stored times.
 */
package msh.app.lib.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.kagkarlsson.scheduler.Scheduler;
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;
import com.github.kagkarlsson.scheduler.task.helper.Tasks;
import com.github.kagkarlsson.scheduler.task.schedule.FixedDelay;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * db-scheduler runs a recurring task on the SQLite database with the migrated {@code scheduled_tasks} table.
 */
class SqliteJdbcCustomizationTest {

    @Test
    void recurringTaskRunsTwiceOnSqlite(@TempDir Path dir) throws Exception {
        DataSource dataSource = ZrDataSourceFactory.create(dir.resolve("msh-zr.db"));
        ZrMigrations.migrate(dataSource);
        // Two runs show the task was picked up again after rescheduling, not just run once at
        // start.
        CountDownLatch runs = new CountDownLatch(2);
        RecurringTask<Void> task = Tasks.recurring("test-task", FixedDelay.ofSeconds(1))
                .execute((instance, context) -> runs.countDown());
        // Polling every 200 ms with one thread lets two one-second runs fit well inside the
        // twenty-second wait.
        Scheduler scheduler = Scheduler.create(dataSource)
                .jdbcCustomization(new SqliteJdbcCustomization())
                .startTasks(task)
                .pollingInterval(Duration.ofMillis(200))
                .threads(1)
                .build();
        scheduler.start();
        try {
            assertThat(runs.await(20, TimeUnit.SECONDS)).isTrue();
        } finally {
            scheduler.stop();
        }

        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT execution_time, last_success FROM scheduled_tasks WHERE task_name = 'test-task'")) {
            assertThat(rs.next()).isTrue();
            // Instants are stored as epoch milliseconds.
            assertThat(rs.getLong("last_success")).isGreaterThan(0L);
            // The next execution is never before the last success; both columns read as longs,
            // since the comment above says instants are stored as epoch milliseconds.
            assertThat(rs.getLong("execution_time")).isGreaterThanOrEqualTo(rs.getLong("last_success"));
        }
    }

}
