/*
 * An immutable result of a licence check: whether it passed and, when it did not, why.
 * LicenseValidator passes a null reason on success.
 */
package msh.app.license.lib;

import lombok.AllArgsConstructor;

import msh.app.lib.license.iface.ILicenseValid;

/**
 * Immutable {@link ILicenseValid}.
 */
@AllArgsConstructor
public class LicenseValid implements ILicenseValid {

    private final boolean value;
    private final String reason;

    @Override
    public boolean getValue() {
        return value;
    }

    @Override
    public String getReason() {
        return reason;
    }

}
