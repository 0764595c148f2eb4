/*
 * Loads, caches and writes the license key file in the app settings folder. getLicense creates a
 * demo key when the file is missing and parses the file again only when its last-modified time
 * changes. readLicense parses the file with the context's ObjectMapper and validates it against
 * the license id; it returns an invalid License with a reason when parsing or validation throws.
 * rereadLicense and importLicenseKey force a fresh read.
 */
package msh.app.license.lib;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.license.lib.dto.LicenseDto;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

@Slf4j
public class LicenseManager
{
    public static final String LICENSE_DEF_TOKEN = "01-DEFA-8CAB";

        protected final IContext context;
    private final ObjectMapper objectMapper;
    private final IEnvContext envContext;
    private final LicenseIdService licenseIdService;
    /**
     * License target written into a generated demo key; the two-argument constructor uses SERVER.
     */
    private final LicenseTargetType demoLicenseTargetType;
    private ILicense license = null;
    /**
     * Modification time of the file that the cached license was read from; starts at zero.
     */
    private long lastModifiedTime;

    public LicenseManager(IContext context,
                          LicenseIdService licenseIdService)
    {
        this(context, licenseIdService, LicenseTargetType.SERVER);
    }

    public LicenseManager(IContext context,
                          LicenseIdService licenseIdService,
                          LicenseTargetType demoLicenseTargetType)
    {
        this.context = context;
        this.demoLicenseTargetType = demoLicenseTargetType;
        // Both lookups throw NoSuchElementException when the context lacks the entry, so these
        // must be registered before construction.
        objectMapper = Optional.ofNullable(context.get(ObjectMapper.class))
                               .map(ObjectMapper.class::cast)
                               .orElseThrow();
        envContext = Optional.ofNullable(context.get(IEnvContext.class))
                             .map(IEnvContext.class::cast)
                             .orElseThrow();
        this.licenseIdService = licenseIdService;
    }

    public ILicense getLicense()
    {
        File licenseFile = getLicenseFile();

        // If file not present create/place demo license key
        if (!licenseFile.exists())
        {
            log.info("License file not present, creating demo license key...");
            createDemoLicenseKey();
        }

        // Equal timestamps return the cached license; any change, including the first read of a
        // file with a nonzero timestamp, parses the file again.
        long lastModified = licenseFile.lastModified();
        if (lastModified == this.lastModifiedTime)
            return license;

        lastModifiedTime = lastModified;
        license = readLicense(licenseFile);
        return license;
    }

    private File getLicenseFile()
    {
        return Paths.get(envContext.getAppSettingsDirPath(), envContext.getAppLicenseFileName())
                    .toFile();
    }

    public String getLicenseId()
    {
        return licenseIdService.getLicenseId();
    }

    private ILicense readLicense(File licenseFile)
    {
        log.info("Reading license file...");
        log.info(String.format("File path: %s", licenseFile.getAbsolutePath()));

        // Default License that is returned with an invalid status if reading or validating fails.
        License license = new License();

        try
        {
            LicenseDto licenseDto = objectMapper.readValue(licenseFile, LicenseDto.class);
            String licenseId = getLicenseId();
            log.info("License id: '{}'", licenseId);
            LicenseChecksumService licenseChecksumService = new LicenseChecksumService();
            LicenseValidator licenseValidator = new LicenseValidator(context, licenseDto, licenseId, licenseChecksumService);
            license = (License) licenseValidator.proceed();
            log.info("License key successfully read.");
        }
        catch (Exception e)
        {
            // Every failure, including one thrown by the validator, is reported with the same
            // corrupted-file reason.
            LicenseValid licenseValid = new LicenseValid(false, "Cannot read license key. File probably corrupted.");
            license.setLicenseValid(licenseValid);
            log.error(e.getMessage(), e);
            log.warn("Cannot read license key. File probably corrupted.");
        }

        return license;
    }

    /**
     * Reads unconditionally and leaves lastModifiedTime as it was, so the next getLicense call
     * still compares against the older timestamp.
     */
    public ILicense rereadLicense()
    {
        File licenseFile = getLicenseFile();
        this.license = this.readLicense(licenseFile);
        return this.license;
    }

    public ILicense importLicenseKey(byte[] content)
            throws IOException
    {
        // Unlike writeLicense, write errors propagate to the caller; the bytes are stored as given
        // and then read back.
        Files.createDirectories(Paths.get(envContext.getAppSettingsDirPath()));
        Files.write(this.getLicenseFile().toPath(), content);
        return rereadLicense();
    }

    private void createDemoLicenseKey()
    {
        // The demo key uses type DEMO, expiry LocalDate.MAX and target count 0; its version is one
        // major above the app's, for example 4.0.0 when the app's major is 3.
        LicenseDto demoLicenseDto =
                new LicenseDto(LicenseType.DEMO,
                               LocalDate.MAX,
                               envContext.getAppID(),
                               licenseIdService.getLicenseId(),
                               "",
                               new LicenseTarget(demoLicenseTargetType,
                                                 0),
                               new VersionInfo(envContext.getAppVersion().getMajor() + 1,
                                           0,
                                           0),
                               "");
        writeLicense(demoLicenseDto);
    }

    private void writeLicense(LicenseDto licenseDto)
    {
        try
        {
            Files.createDirectories(Paths.get(envContext.getAppSettingsDirPath()));
            objectMapper.writeValue(this.getLicenseFile(), licenseDto);
        }
        catch (IOException e)
        {
            // Write failures are only logged; the caller continues with whatever file state
            // results.
            log.error(e.getMessage(), e);
        }
    }

    public void writeLicenseId(String licenseId)
    {
        // Null or empty ids are ignored.
        if (!Strings.isNullOrEmpty(licenseId))
            licenseIdService.writeLicenseId(licenseId);
    }
}
