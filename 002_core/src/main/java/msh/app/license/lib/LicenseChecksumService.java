package msh.app.license.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import msh.app.license.lib.dto.LicenseDto;

/**
 * The checksum a licence key must carry: a SHA-256 digest over the licence's fields.
 */
public class LicenseChecksumService {

    @SneakyThrows
    public String checksum(LicenseDto licenseDto) {
        String fields = Stream.of(licenseDto.getLicenseType(), licenseDto.getExpiryDate(),
                        licenseDto.getApplicationId(), licenseDto.getLicenseId(), licenseDto.getLicensedTo(),
                        licenseDto.getLicenseTarget(), licenseDto.getVersionLimit())
                .map(String::valueOf)
                .collect(Collectors.joining("|"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(fields.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    public boolean verify(LicenseDto licenseDto) {
        return Objects.equals(licenseDto.getChecksum(), checksum(licenseDto));
    }

}
