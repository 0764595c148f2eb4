package msh.app.lib.license;

/**
 * Kind of licence: the demo licence the application writes itself, or a full licence issued by the vendor.
 */
public enum LicenseType {

    DEMO,
    FULL

}
