/*
 * Registers a db-scheduler recurring task named directory-sync that starts again one hour after
 * each previous run ends. Each run reads the current directory settings and calls the sync service
 * only when a host has text. Before setup, the task still fires but does nothing.
 */
package msh.zr.web.scheduler;

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;
import com.github.kagkarlsson.scheduler.task.helper.Tasks;
import com.github.kagkarlsson.scheduler.task.schedule.FixedDelay;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import msh.zr.web.service.DirectoryServiceService;
import msh.zr.web.service.DirectoryServiceSyncService;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/** Syncs the directory hourly once a host is configured; a failed run is logged by db-scheduler. */
@Component
@RequiredArgsConstructor
public class DirectorySyncJob implements ScheduledJob {

    private final DirectoryServiceService directoryService;
    private final DirectoryServiceSyncService syncService;

    @Override
    public RecurringTask<Void> task() {
        // A FixedDelay measures the hour from the end of a run, so a long sync never overlaps the
        // next one.
        return Tasks.recurring("directory-sync", FixedDelay.ofHours(1)).execute((instance, context) -> sync());
    }

    /**
     * Lets checked exceptions from the sync escape the lambda, so db-scheduler sees the run as
     * failed.
     */
    @SneakyThrows
    private void sync() {
        // The settings are re-read on every run, so a host set later is picked up without a
        // restart.
        if (StringUtils.hasText(directoryService.getSettings().getHost()))
            syncService.sync();
    }

}
