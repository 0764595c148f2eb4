/*
 * Checks LicensePrecondition.unmet, which returns a reason why a licence cannot yet be requested,
 * or an empty result when a directory with a non-blank host is set and at least one mailbox has
 * been synced.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;

import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.junit.jupiter.api.Test;

/**
 * A licence is requested only with a configured directory service and synced mailboxes.
 */
class LicensePreconditionTest {

	private static DirectoryServiceItem directory(String host) {
		return new DirectoryServiceItem(host, 389, "uid=zimbra", "secret", "", false);
	}

	@Test
	void notConfigured() {
		// A null directory and one whose host is a single space both count as not configured.
		assertThat(LicensePrecondition.unmet(null, 3)).get().asString().contains("not configured");
		assertThat(LicensePrecondition.unmet(directory(" "), 3)).get().asString().contains("not configured");
	}

	@Test
	void noSyncedMailboxes() {
		// The second argument is the mailbox count, and 0 gives the No mailboxes reason.
		assertThat(LicensePrecondition.unmet(directory("localhost"), 0)).get().asString().contains("No mailboxes");
	}

	@Test
	void met() {
		assertThat(LicensePrecondition.unmet(directory("localhost"), 1)).isEmpty();
	}

}
