package msh.app.lib.license.iface;

/**
 * Counts the mailboxes synced from the directory, for the USER licence target.
 */
@FunctionalInterface
public interface ISyncedMailboxCounter {

    int syncedMailboxes();

}
