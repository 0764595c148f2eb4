package msh.zr.web.views.license;

import java.time.Instant;
import java.time.LocalDate;

import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;

/**
 * Everything the License page shows: validity (or the reason), the licence's fields, the synced mailbox count,
 * the last directory sync (null if never) and the mailbox-count warning (null if none).
 */
public record LicenseItem(boolean valid,
		String invalidReason,
		String licenseId,
		LicenseType licenseType,
		LocalDate expiryDate,
		String licensedTo,
		String applicationId,
		LicenseTargetType targetType,
		int targetValue,
		int versionMajor,
		int versionMinor,
		int versionPatch,
		int syncedMailboxes,
		Instant lastSyncedAt,
		String mailboxWarning) {
}
