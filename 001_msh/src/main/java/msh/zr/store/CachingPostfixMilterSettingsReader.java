package msh.zr.store;

import java.util.function.LongSupplier;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;

/**
 * Caches the settings assembled by {@link SqlitePostfixMilterSettingsReader} for a TTL window, so they are not
 * reassembled from SQLite on every call.
 *
 * <p>With a TTL of {@code 0} every {@link #get()} reassembles the settings.
 *
 * <p>Re-reading on expiry is lazy (on the next {@link #get()}) but done under {@code synchronized}, so only one thread
 * reassembles at a time.
 */
@Slf4j
public class CachingPostfixMilterSettingsReader implements IPostfixMilterSettingsProvider {

    private final SqlitePostfixMilterSettingsReader reader;
    private final long                              ttlMillis;
    private final LongSupplier                      clock;

    private volatile IPostfixMilterSettings cached;
    private volatile long                   expiresAtMillis;

    public CachingPostfixMilterSettingsReader(SqlitePostfixMilterSettingsReader reader, long ttlMillis) {
        this(reader, ttlMillis, System::currentTimeMillis);
    }

    /** Uses the given clock instead of the system clock. */
    CachingPostfixMilterSettingsReader(SqlitePostfixMilterSettingsReader reader, long ttlMillis, LongSupplier clock) {
        this.reader = reader;
        this.ttlMillis = ttlMillis;
        this.clock = clock;
    }

    @Override
    public IPostfixMilterSettings get() {
        // Read the volatile field once, so the null check and the returned value refer to the same
        // settings object.
        IPostfixMilterSettings snapshot = cached;
        if (snapshot != null && clock.getAsLong() < expiresAtMillis)
            return snapshot;
        return refresh();
    }

    private synchronized IPostfixMilterSettings refresh() {
        long now = clock.getAsLong();
        // Check again under the lock. A thread that waited here may find that another thread has
        // already refreshed, and then returns that result without reading SQLite again.
        if (cached == null || now >= expiresAtMillis) {
            log.debug("Refreshing settings from SQLite (ttl {} ms)", ttlMillis);
            cached = reader.read();
            // Expiry counts from the time taken before the read. For example, now = 1000 and ttl =
            // 5000 give expiry at 6000. With ttl 0 the next get() always refreshes.
            expiresAtMillis = now + ttlMillis;
        }
        return cached;
    }
}
