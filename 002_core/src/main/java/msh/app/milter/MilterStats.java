/*
 * Keeps thread-safe message counters and periodically saves them to a file. The constructor starts
 * a daemon scheduler that calls write every period, with the first run one period after
 * construction. messageProcessed may be called from any thread. write writes a temp file in the
 * same directory and moves it over the target, so a reader never sees a half-written stats file.
 */
package msh.app.milter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import msh.app.milter.iface.IMilterStats;

/**
 * Counts processed, changed, blocked and failed messages and, every {@code statsUpdateSec} seconds, writes them as
 * {@code key=value} lines, with the start and last update times, to {@code <dir>/milter-stats.txt}.
 */
@Slf4j
public class MilterStats implements IMilterStats {

    public static final String FILE_NAME = "milter-stats.txt";

    private final Path dir;
    private final OffsetDateTime started = OffsetDateTime.now();
    private final AtomicLong processed = new AtomicLong();
    private final AtomicLong changed = new AtomicLong();
    private final AtomicLong blocked = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();

    public MilterStats(String diagnosticLogsDirPath, int statsUpdateSec) {
        this.dir = Path.of(diagnosticLogsDirPath);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "milter-stats");
            // A daemon thread, so the stats scheduler does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        // Periods below one second are raised to one, so 0 becomes 1, because scheduleAtFixedRate
        // rejects a non-positive period.
        int period = Math.max(1, statsUpdateSec);
        scheduler.scheduleAtFixedRate(this::write, period, period, TimeUnit.SECONDS);
    }

    @Override
    public void messageProcessed(boolean changed, boolean blocked, boolean failed) {
        // processed counts every call. The three flags are independent, so one message can be
        // counted as both changed and failed.
        processed.incrementAndGet();
        if (changed) {
            this.changed.incrementAndGet();
        }
        if (blocked) {
            this.blocked.incrementAndGet();
        }
        if (failed) {
            this.failed.incrementAndGet();
        }
    }

    /** Writes the counts to a temp file and moves it over the stats file. */
    void write() {
        // Counters are read one at a time, so a snapshot may mix counts from before and after a
        // concurrent update.
        List<String> lines = List.of(
                "started=" + started,
                "updated=" + OffsetDateTime.now(),
                "processed=" + processed.get(),
                "changed=" + changed.get(),
                "blocked=" + blocked.get(),
                "failed=" + failed.get());
        Path temp = null;
        try {
            Files.createDirectories(dir);
            temp = Files.createTempFile(dir, FILE_NAME, ".tmp");
            Files.write(temp, lines);
            Files.move(temp, dir.resolve(FILE_NAME), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // Cleared after a successful move, so the finally block deletes only a temp file left
            // behind by a failure.
            temp = null;
        } catch (IOException e) {
            log.error("Cannot write milter stats to {}: {}", dir, e.getMessage());
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException e) {
                    log.debug("Cannot delete {}", temp, e);
                }
            }
        }
    }

}
