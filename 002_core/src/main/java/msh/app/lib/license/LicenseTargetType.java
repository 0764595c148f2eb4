package msh.app.lib.license;

/**
 * What a licence counts: mailboxes (users) or servers.
 */
public enum LicenseTargetType {

    USER,
    SERVER

}
