/*
 * Holds a licence's fields with Lombok getters and setters. LicenseValidator fills it from the
 * licence file and then sets its validity.
 */
package msh.app.license.lib;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.lib.base.iface.IVersionInfo;

/**
 * Mutable {@link ILicense}; invalid until a validity is set.
 */
@Getter
@Setter
public class License implements ILicense {

    /**
     * Starts as invalid with a reason, so a licence whose validity was never set reads as not
     * valid.
     */
    private ILicenseValid licenseValid = new LicenseValid(false, "License key has not been read.");
    private IVersionInfo versionLimit;
    private String licenseId;
    private LicenseType licenseType;
    private LocalDate expiryDate;
    private String licensedTo;
    private String applicationId;
    private LicenseTarget licenseTarget;

}
