package msh.zr.web.service;

import java.util.Objects;
import java.util.Optional;

import lombok.experimental.UtilityClass;

import msh.zr.web.views.directoryservice.DirectoryServiceItem;

/**
 * What must be in place before a licence is requested: a configured directory service and synced mailboxes,
 * since the licence is counted in mailboxes.
 */
@UtilityClass
public class LicensePrecondition {

    /**
     * @return the reason the request cannot be made, or empty when it can
     */
    public Optional<String> unmet(DirectoryServiceItem settings, int syncedMailboxes) {
        if (Objects.isNull(settings) || Objects.isNull(settings.getHost()) || settings.getHost().isBlank()) {
            return Optional.of("The directory service is not configured. Configure it and sync the mailboxes first.");
        }
        if (syncedMailboxes <= 0) {
            return Optional.of("No mailboxes have been synced from the directory service yet. Sync them first.");
        }
        return Optional.empty();
    }

}
