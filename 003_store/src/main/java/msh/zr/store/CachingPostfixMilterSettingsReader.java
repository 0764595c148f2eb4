/*
 * Serves a cached settings snapshot and rebuilds it through the SQLite reader once the snapshot is
 * absent or its expiry time has passed. get() checks the two volatile fields without locking and
 * falls through to the synchronized refresh() only on a miss. refresh() checks again before
 * reading, so callers that see an expired snapshot at the same moment cause a single database
 * read.
 */
package msh.zr.store;

import java.util.function.LongSupplier;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;

/**
 * Caching wrapper around {@link SqlitePostfixMilterSettingsReader}. The settings snapshot is rebuilt from SQLite at
 * most once per {@code ttlMillis} and served from memory otherwise.
 */
@Slf4j
public class CachingPostfixMilterSettingsReader implements IPostfixMilterSettingsProvider {

    private final SqlitePostfixMilterSettingsReader reader;
    private final long ttlMillis;
    private final LongSupplier clock;

    private volatile IPostfixMilterSettings cached;
    private volatile long expiresAtMillis;

    public CachingPostfixMilterSettingsReader(SqlitePostfixMilterSettingsReader reader, long ttlMillis) {
        this(reader, ttlMillis, System::currentTimeMillis);
    }

    CachingPostfixMilterSettingsReader(SqlitePostfixMilterSettingsReader reader, long ttlMillis, LongSupplier clock) {
        this.reader = reader;
        this.ttlMillis = ttlMillis;
        this.clock = clock;
    }

    @Override
    public IPostfixMilterSettings get() {
        IPostfixMilterSettings snapshot = cached;

        if (snapshot != null && clock.getAsLong() < expiresAtMillis) {
            return snapshot;
        }

        return refresh();
    }

    /**
     * Re-checks the expiry under the lock. With ttlMillis 5000 and a refresh at clock 1000, the
     * snapshot is served until clock 5999 and reloaded at 6000.
     */
    private synchronized IPostfixMilterSettings refresh() {
        long now = clock.getAsLong();

        if (cached == null || now >= expiresAtMillis) {
            log.debug("Refreshing settings from SQLite (ttl {} ms)", ttlMillis);
            cached = reader.read();
            expiresAtMillis = now + ttlMillis;
        }

        return cached;
    }

}
