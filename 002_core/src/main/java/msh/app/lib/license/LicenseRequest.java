package msh.app.lib.license;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What this installation sends to the licence server when it asks for a licence; written as JSON.
 */
@Getter
@AllArgsConstructor
public class LicenseRequest {

    private final int numberOfServers;
    private final String appId;
    private final String licenseId;
    private final String appVersion;
    private final String licenseType;
    private final String licensedTo;
    private final int syncedMailboxes;
    private final int groups;
    private final String domains;
    /** Version of this request's format; the web admin sends 1. */
    private final int requestVersion;

}
