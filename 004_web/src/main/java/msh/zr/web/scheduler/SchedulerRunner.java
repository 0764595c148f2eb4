package msh.zr.web.scheduler;

import com.github.kagkarlsson.scheduler.Scheduler;
import com.github.kagkarlsson.scheduler.task.AbstractTask;
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;

import java.time.Duration;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.scheduler.SqliteJdbcCustomization;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Starts the db-scheduler instance that drives all the {@link ScheduledJob}s and stops it
 * on shutdown. The scheduler runs as a Spring "smart" lifecycle bean so it comes up once
 * the rest of the context is ready and tears down before it.
 */
@Slf4j
@Component
public class SchedulerRunner implements SmartLifecycle {

    private final List<RecurringTask<Void>> tasks;
    private final Scheduler scheduler;
    private volatile boolean running;

    public SchedulerRunner(DataSource dataSource, ObjectProvider<ScheduledJob> jobs) {
        this.tasks = jobs.stream().map(ScheduledJob::task).toList();
        // With no jobs the scheduler is never built and stays null. start() returns early and
        // stop() checks running, so neither touches it.
        this.scheduler = tasks.isEmpty() ? null
                : Scheduler.create(dataSource)
                        .jdbcCustomization(new SqliteJdbcCustomization())
                        .startTasks(tasks)
                        .pollingInterval(Duration.ofMinutes(1))
                        .threads(Math.max(1, tasks.size()))
                        .build();
    }

    @Override
    public void start() {
        if (tasks.isEmpty()) {
            log.info("No scheduled jobs are enabled, scheduler not started.");
            return;
        }
        log.info("Starting scheduler with {} job(s): {}", tasks.size(),
                tasks.stream().map(AbstractTask::getName).toList());
        scheduler.start();
        // Set only after a successful start, so stop() calls into the scheduler only once it has
        // started.
        running = true;
    }

    @Override
    public void stop() {
        if (running) {
            log.info("Stopping scheduler...");
            scheduler.stop();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
