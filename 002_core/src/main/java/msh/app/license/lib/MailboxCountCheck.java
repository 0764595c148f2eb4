package msh.app.license.lib;

import java.util.Optional;

import lombok.experimental.UtilityClass;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.iface.ILicense;

/**
 * Warns when more mailboxes are synced than a licence allows; the same rule as {@link LicenseValidator}: only
 * a USER target with a value above 0 sets a limit (the demo licence's 0 sets none).
 */
@UtilityClass
public class MailboxCountCheck {

    public Optional<String> warning(ILicense license, int syncedMailboxes) {
        LicenseTarget target = license == null ? null : license.getLicenseTarget();
        if (target == null || target.licenseTargetType() != LicenseTargetType.USER || target.value() <= 0
                || syncedMailboxes <= target.value())
            return Optional.empty();
        return Optional.of(String.format("Licensed mailboxes exceeded: %d synced, %d licensed.",
                syncedMailboxes, target.value()));
    }

}
