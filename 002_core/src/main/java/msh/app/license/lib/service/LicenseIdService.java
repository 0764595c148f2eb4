/*
 * Supplies this installation's licence id, reading it from a file in the settings directory or
 * generating one. getLicenseId prefers a non-empty file value, then an id generated earlier in
 * this process that could not be saved, and only then generates and writes a new one.
 * writeLicenseId replaces the file. Both methods are synchronized on the instance, so concurrent
 * callers cannot generate two different ids.
 */
package msh.app.license.lib.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import msh.app.license.lib.id.LicenseIdGenerator;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Keeps this installation's licence id in the file "license.id" in the settings directory,
 * generating and writing it on first use.
 */
@Slf4j
public class LicenseIdService {

    private static final String LICENSE_ID_FILE_NAME = "license.id";

    private final IEnvContext envContext;
    private final LicenseIdGenerator licenseIdGenerator;
    /** A generated id that could not be written, kept so this process keeps using one id. */
    private String unsavedLicenseId;

    public LicenseIdService(IContext context, LicenseIdGenerator licenseIdGenerator) {
        this.envContext = context.getAs(IEnvContext.class);
        this.licenseIdGenerator = licenseIdGenerator;
    }

    public synchronized String getLicenseId() {
        Path file = licenseIdFile();
        try {
            if (Files.exists(file)) {
                String licenseId = Files.readString(file, StandardCharsets.UTF_8).trim();
                // Surrounding whitespace is trimmed, and a blank file is treated like a missing
                // one.
                if (!licenseId.isEmpty())
                    return licenseId;
            }
        } catch (IOException e) {
            log.error("Cannot read license id file {}", file, e);
        }
        if (unsavedLicenseId != null)
            return unsavedLicenseId;
        String licenseId = licenseIdGenerator.generate();
        try {
            write(file, licenseId);
        } catch (IOException e) {
            log.error("Cannot write license id file {}", file, e);
            // Kept so that later calls return this same id instead of generating a new one each
            // time the file cannot be written.
            unsavedLicenseId = licenseId;
        }
        return licenseId;
    }

    public synchronized void writeLicenseId(String licenseId) {
        try {
            write(licenseIdFile(), licenseId);
            // Once the file holds an id, the in-memory fallback is dropped so the file value wins.
            unsavedLicenseId = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path licenseIdFile() {
        return Paths.get(envContext.getAppSettingsDirPath(), LICENSE_ID_FILE_NAME);
    }

    private static void write(Path file, String licenseId) throws IOException {
        // Creates the settings directory if it does not exist; writeString then replaces any
        // existing content.
        Files.createDirectories(file.getParent());
        Files.writeString(file, licenseId, StandardCharsets.UTF_8);
    }

}
