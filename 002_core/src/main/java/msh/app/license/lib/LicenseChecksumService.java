/*
 * Checks the signature on a licence's fields. verify joins seven fields in a fixed order into one
 * UTF-8 string and checks the Base64 checksum against it with the embedded public key. Any
 * failure, including a malformed key or checksum, gives false.
 */
package msh.app.license.lib;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import msh.app.license.lib.dto.LicenseDto;

/**
 * The checksum a licence key must carry: the licence server's Ed25519 signature (Base64) over the licence's fields,
 * checked against the server's public key.
 */
public class LicenseChecksumService {

    /**
     * Decoded through X509EncodedKeySpec, so it must stay an X.509-encoded Ed25519 key in Base64.
     */
    private static final String LICENSE_SERVER_PUBLIC_KEY = "MCowBQYDK2VwAyEA8tSM8+wJ0p1HBHPE95E39geq0H3fxoiDFIVI26ww5ho=";

    public boolean verify(LicenseDto licenseDto) {
        // The order and the | separator must match what was signed. String.valueOf turns a null
        // field into the text null, and dates and versions use their toString forms, for example
        // 1.2.0.
        String fields = Stream.of(licenseDto.getLicenseType(), licenseDto.getExpiryDate(),
                        licenseDto.getApplicationId(), licenseDto.getLicenseId(), licenseDto.getLicensedTo(),
                        licenseDto.getLicenseTarget(), licenseDto.getVersionLimit())
                .map(String::valueOf)
                .collect(Collectors.joining("|"));
        try {
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(LICENSE_SERVER_PUBLIC_KEY)));
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(fields.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(licenseDto.getChecksum()));
        } catch (Exception e) {
            // A null or non-Base64 checksum, a bad key or an unavailable algorithm all end here as
            // false.
            return false;
        }
    }

}
