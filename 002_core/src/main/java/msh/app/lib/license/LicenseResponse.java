package msh.app.lib.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import msh.lib.base.VersionInfo;

/**
 * The licence server's JSON answer: whether a licence was granted, the server's message (the reason
 * when it was not), and the licence fields a granting server would send.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseResponse {

    private boolean granted;
    private String message;
    private LicenseType licenseType;
    private LocalDate expiryDate;
    private String applicationId;
    private String licenseId;
    private String licensedTo;
    private LicenseTarget licenseTarget;
    private VersionInfo versionLimit;
    private String checksum;

}
