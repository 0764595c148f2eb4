package msh.app.lib.license;

/**
 * What a licence counts and how many of it are allowed; a value of 0 sets no limit.
 */
public record LicenseTarget(LicenseTargetType licenseTargetType, int value) {
}
