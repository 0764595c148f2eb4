package msh.app.lib.license.iface;

import java.time.LocalDate;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.lib.base.iface.IVersionInfo;

/**
 * A licence as read from the licence file, with the result of its validation.
 */
public interface ILicense {

    ILicenseValid getLicenseValid();

    IVersionInfo getVersionLimit();

    String getLicenseId();

    LicenseType getLicenseType();

    LocalDate getExpiryDate();

    String getLicensedTo();

    String getApplicationId();

    LicenseTarget getLicenseTarget();

}
