package msh.zr.web.service;

import java.time.Instant;

/**
 * A synced domain as the Domains and License pages show it; {@code lastSyncedAt} is null when it never synced.
 */
public record DomainSummary(String id,
                            String name,
                            String baseDn,
                            String userSearchBase,
                            String groupSearchBase,
                            int userCount,
                            int groupCount,
                            Instant lastSyncedAt) {
}
