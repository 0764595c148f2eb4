/*
 * Checks MailboxCountCheck.warning, which returns a message only when a USER-target licence has
 * fewer mailboxes than were synced. An equal count, a SERVER target, a DEMO licence with value 0,
 * a licence without type or target, and a null licence all give an empty result.
 */
package msh.app.license.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;

import msh.app.lib.license.*;

import org.junit.jupiter.api.Test;

class MailboxCountCheckTest {

    @Test
    void warnsOnlyWhenAUserLimitIsExceeded() {
        // 11 synced against 10 licensed gives a warning that states both numbers.
        assertEquals(Optional.of("Licensed mailboxes exceeded: 11 synced, 10 licensed."),
                MailboxCountCheck.warning(license(LicenseType.FULL, LicenseTargetType.USER, 10), 11));
        // The limit must be exceeded, so an equal count gives no warning.
        assertTrue(MailboxCountCheck.warning(license(LicenseType.FULL, LicenseTargetType.USER, 10), 10).isEmpty());
        assertTrue(MailboxCountCheck.warning(license(LicenseType.FULL, LicenseTargetType.SERVER, 1), 5).isEmpty());
    }

    @Test
    void demoLicenseWithValueZeroSetsNoLimit() {
        assertTrue(MailboxCountCheck.warning(license(LicenseType.DEMO, LicenseTargetType.USER, 0), 500).isEmpty());
        // A fresh License has no type and no target set.
        assertTrue(MailboxCountCheck.warning(new License(), 500).isEmpty());
        assertTrue(MailboxCountCheck.warning(null, 500).isEmpty());
    }

    private static License license(LicenseType type, LicenseTargetType targetType, int value) {
        License license = new License();
        license.setLicenseType(type);
        license.setLicenseTarget(new LicenseTarget(targetType, value));
        return license;
    }

}
