/*
 * Copies a LicenseDto's fields into a new License and decides whether it is valid. invalidReason
 * runs its checks in a fixed order and returns the first failing reason, so only one reason is
 * reported, and null means valid. The checks draw on the DTO, the environment context (application
 * id and version) and an optional synced-mailbox counter in the context.
 */
package msh.app.license.lib;

import java.time.LocalDate;
import java.util.Objects;

import lombok.AllArgsConstructor;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ISyncedMailboxCounter;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

/**
 * Turns a parsed licence file into a checked {@link License}.
 */
@AllArgsConstructor
public class LicenseValidator {

    private final IContext context;
    private final LicenseDto licenseDto;
    private final String licenseId;
    private final LicenseChecksumService licenseChecksumService;

    public ILicense proceed() {
        License license = new License();
        license.setLicenseType(licenseDto.getLicenseType());
        license.setExpiryDate(licenseDto.getExpiryDate());
        license.setApplicationId(licenseDto.getApplicationId());
        license.setLicenseId(licenseDto.getLicenseId());
        license.setLicensedTo(licenseDto.getLicensedTo());
        license.setLicenseTarget(licenseDto.getLicenseTarget());
        license.setVersionLimit(licenseDto.getVersionLimit());
        String reason = invalidReason();
        // Valid exactly when no reason was found. The reason is stored either way and is null on
        // success.
        license.setLicenseValid(new LicenseValid(reason == null, reason));
        return license;
    }

    /** Why the licence is not valid, or null. */
    private String invalidReason() {
        IEnvContext envContext = context.getAs(IEnvContext.class);
        if (!Objects.equals(licenseDto.getApplicationId(), envContext.getAppID()))
            return "License key is for another application.";
        if (!Objects.equals(licenseDto.getLicenseId(), licenseId))
            return "License id does not match.";
        LocalDate expiryDate = licenseDto.getExpiryDate();
        // A missing expiry date counts as expired. A date equal to today still passes, since only
        // dates before today fail.
        if (expiryDate == null || expiryDate.isBefore(LocalDate.now()))
            return "License key has expired.";
        if (!versionAllowed(envContext.getAppVersion(), licenseDto.getVersionLimit()))
            return "License key is not valid for this version.";
        // DEMO licences skip the signature check. Every other type, including a null type, must
        // verify.
        if (licenseDto.getLicenseType() != LicenseType.DEMO && !licenseChecksumService.verify(licenseDto))
            return "License key checksum is not valid.";
        return mailboxLimitReason();
    }

    /**
     * Only major and minor are compared, and patch is ignored. With a limit of 2.5, apps at 2.5
     * and 1.9 pass while 2.6 and 3.0 fail. A null limit always fails.
     */
    private static boolean versionAllowed(IVersionInfo appVersion, VersionInfo limit) {
        if (limit == null)
            return false;
        return appVersion.getMajor() < limit.getMajor()
                || (appVersion.getMajor() == limit.getMajor() && appVersion.getMinor() <= limit.getMinor());
    }

    /**
     * A USER target with a value above 0 limits the synced mailboxes; a value of 0 (demo) sets no limit.
     */
    private String mailboxLimitReason() {
        LicenseTarget target = licenseDto.getLicenseTarget();
        ISyncedMailboxCounter counter = context.getAs(ISyncedMailboxCounter.class);
        // Missing counter, missing target, non-USER target or a value of 0 or less all mean no
        // limit.
        if (counter == null || target == null || target.licenseTargetType() != LicenseTargetType.USER
                || target.value() <= 0)
            return null;
        int synced = counter.syncedMailboxes();
        // A count equal to the limit passes. With a value of 10, 11 synced mailboxes give Licensed
        // mailboxes exceeded: 11 of 10.
        return synced > target.value()
                ? String.format("Licensed mailboxes exceeded: %d of %d.", synced, target.value())
                : null;
    }

}
