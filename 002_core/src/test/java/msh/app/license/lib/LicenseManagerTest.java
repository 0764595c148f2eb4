/*
 * Builds a LicenseManager over a temporary settings directory and a context holding the
 * environment and the mapper. It checks that with no licence file the manager writes one and
 * returns a valid demo licence, and that keys edited by hand are rejected on import with a reason
 * naming the failed check. The edited keys are copies of the demo file the manager itself wrote,
 * so the second test needs getLicense to run first.
 */
package msh.app.license.lib;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.license.lib.dto.LicenseDto;
import msh.app.license.lib.id.LicenseIdGenerator;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IEnvContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

    @TempDir
    Path settingsDir;

    /**
     * Same settings as StoreObjectMapper.create: dates as text, and unknown properties ignored, so
     * the DTO can be read from a file carrying extra fields.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private LicenseManager licenseManager;

    @BeforeEach
    void setUp() {
        EnvContextAdapter envContext = new EnvContextAdapter();
        envContext.setAppID("test-app");
        envContext.setAppVersion(new VersionInfo(1, 0, 0));
        // The manager reads and writes its key at settingsDir/license.key.
        envContext.setAppSettingsDirPath(settingsDir.toString());
        envContext.setAppLicenseFileName("license.key");
        ContextAdapter context = new ContextAdapter();
        context.put(IEnvContext.class, envContext);
        context.put(ObjectMapper.class, objectMapper);
        licenseManager = new LicenseManager(context, new LicenseIdService(context, new LicenseIdGenerator()),
                LicenseTargetType.USER);
    }

    @Test
    void missingFileGivesValidDemoLicense() {
        ILicense license = licenseManager.getLicense();
        assertTrue(license.getLicenseValid().getValue(), license.getLicenseValid().getReason());
        assertEquals(LicenseType.DEMO, license.getLicenseType());
        // getLicense writes the demo key to disk when no file exists.
        assertTrue(settingsDir.resolve("license.key").toFile().exists());
    }

    @Test
    void editedDemoLicenseIsInvalid() throws Exception {
        // Called only to create the demo key file read below.
        licenseManager.getLicense();
        ObjectNode demo = (ObjectNode) objectMapper.readTree(settingsDir.resolve("license.key").toFile());

        // A copy with the type raised to FULL; every other field, the checksum included, stays as
        // written.
        ObjectNode full = demo.deepCopy().put("licenseType", "FULL");
        LicenseDto dto = objectMapper.treeToValue(full, LicenseDto.class);
        // A pipe-joined string of the licence fields and its SHA-256 in hex; the test expects this
        // plain digest to be rejected as a checksum.
        String fields = String.join("|", "FULL", "+999999999-12-31", dto.getApplicationId(), dto.getLicenseId(), "",
                String.valueOf(dto.getLicenseTarget()), String.valueOf(dto.getVersionLimit()));
        String oldDigest = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(fields.getBytes(StandardCharsets.UTF_8)));
        // Both candidates, the hex digest and a Base64 string of 64 bytes, fail with the same
        // checksum reason.
        for (String checksum : new String[] {oldDigest, Base64.getEncoder().encodeToString(new byte[64])}) {
            ILicense license = licenseManager.importLicenseKey(edited(full, "checksum", checksum));
            assertFalse(license.getLicenseValid().getValue());
            assertEquals("License key checksum is not valid.", license.getLicenseValid().getReason());
        }

        // The unchanged demo key with only the application id changed is rejected with a reason
        // naming the application rather than the checksum.
        ILicense otherApp = licenseManager.importLicenseKey(edited(demo, "applicationId", "other-app"));
        assertFalse(otherApp.getLicenseValid().getValue());
        assertEquals("License key is for another application.", otherApp.getLicenseValid().getReason());
    }

    private byte[] edited(ObjectNode license, String field, String value) throws Exception {
        // Edits a deep copy, so the source node stays unchanged across calls.
        return objectMapper.writeValueAsBytes(license.deepCopy().put(field, value));
    }

}
