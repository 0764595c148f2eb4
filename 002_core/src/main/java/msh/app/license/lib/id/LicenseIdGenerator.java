package msh.app.license.lib.id;

import java.security.SecureRandom;

/**
 * Generates random licence ids shaped like "01-DEFA-8CAB": two digits and two groups of four
 * uppercase hex digits.
 */
public class LicenseIdGenerator {

    private final SecureRandom random = new SecureRandom();

    public String generate() {
        return String.format("%02d-%04X-%04X", random.nextInt(100), random.nextInt(0x10000), random.nextInt(0x10000));
    }

}
