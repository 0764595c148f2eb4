package msh.zr.web.scheduler;

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;

/**
 * A periodic job of the web admin: each bean contributes one db-scheduler recurring task, which SchedulerRunner
 * starts with the application.
 */
public interface ScheduledJob {

    RecurringTask<Void> task();

}
