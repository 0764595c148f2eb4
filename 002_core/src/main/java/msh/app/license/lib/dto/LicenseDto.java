package msh.app.license.lib.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.lib.base.VersionInfo;

/**
 * The licence file's JSON content. The no-argument constructor lets Jackson read it back.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class LicenseDto {

    private LicenseType licenseType;
    private LocalDate expiryDate;
    private String applicationId;
    private String licenseId;
    private String licensedTo;
    private LicenseTarget licenseTarget;
    private VersionInfo versionLimit;
    private String checksum;

}
