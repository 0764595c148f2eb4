package msh.app.license.lib.dto;

import lombok.experimental.UtilityClass;

import msh.app.lib.license.LicenseResponse;

/**
 * Copies a licence server's answer into the licence file's shape; the checksum is the server's, never made here.
 */
@UtilityClass
public class LicenseMapper {

    public LicenseDto toDto(LicenseResponse response) {
        return new LicenseDto(response.getLicenseType(), response.getExpiryDate(), response.getApplicationId(),
                response.getLicenseId(), response.getLicensedTo(), response.getLicenseTarget(),
                response.getVersionLimit(), response.getChecksum());
    }

}
