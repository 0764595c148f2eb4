/*
 * Exposes license state to the web layer as LicenseItem views and obtains new license keys.
 * Construction takes the ObjectMapper and IEnvContext from the shared context, publishes the
 * synced-mailbox counter into it, and wires a LicenseManager and a LicenseRequestService. Every
 * read or import ends in toItem, which adds the live mailbox count, the latest sync time and any
 * mailbox-count warning. requestLicense builds a request from the environment, the current license
 * and directory counts, then serializes the server's answer to JSON bytes and imports them through
 * uploadLicenseKey.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.license.LicenseRequest;
import msh.app.lib.license.LicenseRequestService;
import msh.app.lib.license.LicenseResponse;
import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.license.iface.ISyncedMailboxCounter;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.license.lib.LicenseManager;
import msh.app.license.lib.MailboxCountCheck;
import msh.app.license.lib.dto.LicenseMapper;
import msh.app.license.lib.id.LicenseIdGenerator;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;
import msh.zr.web.views.license.LicenseItem;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

// Spring-managed facade over the license library: takes the ObjectMapper and
// IEnvContext out of IContext, registers an ISyncedMailboxCounter, and lets
// LicenseManager read, validate and import license keys.
@Slf4j
@Service
public class LicenseService {

    /**
     * Sent as the first field of every license request, so the request always reports exactly one
     * server.
     */
    private static final int NUMBER_OF_SERVERS = 1;

    private final IContext context;
    private final ObjectMapper objectMapper;
    private final IEnvContext envContext;
    private final LicenseManager licenseManager;
    private final LicenseRequestService licenseRequestService;
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;
    private final DomainAttributesService domainAttributesService;
    private final DirectoryServiceService directoryServiceService;

    /**
     * The counter is put into the context before LicenseIdService and LicenseManager are built, so
     * any lookup of ISyncedMailboxCounter they make while being constructed finds it.
     */
    public LicenseService(ContextService contextService,
                          UserAttributesService userAttributesService,
                          GroupAttributesService groupAttributesService,
                          DomainAttributesService domainAttributesService,
                          DirectoryServiceService directoryServiceService,
                          @Value("${msh.zr.license.server.address:https://license.vendor.example}")
                          String licenseServerAddress) {
        this.context = contextService.getContext();
        // If the context holds no ObjectMapper, orElseThrow raises NoSuchElementException and the
        // bean fails to start; the same holds for IEnvContext on the next line.
        this.objectMapper = Optional.ofNullable(context.get(ObjectMapper.class)).map(ObjectMapper.class::cast).orElseThrow();
        this.envContext = Optional.ofNullable(context.get(IEnvContext.class)).map(IEnvContext.class::cast).orElseThrow();
        this.userAttributesService = userAttributesService;
        // This is a method reference, so each call recounts the users at that moment rather than
        // reusing a value captured here.
        context.put(ISyncedMailboxCounter.class, (ISyncedMailboxCounter) this::syncedMailboxes);
        LicenseIdService licenseIdService = new LicenseIdService(context, new LicenseIdGenerator());
        this.licenseManager = new LicenseManager(context, licenseIdService, LicenseTargetType.USER);
        this.licenseRequestService = new LicenseRequestService(context, licenseServerAddress);
        log.info("License server: {}", licenseRequestService.getApiUrl());
        this.groupAttributesService = groupAttributesService;
        this.domainAttributesService = domainAttributesService;
        this.directoryServiceService = directoryServiceService;
    }

    public LicenseItem getLicense() {
        licenseManager.getLicense(); // writes the demo licence when there is no licence file
        // The item is built from rereadLicense rather than from the first call's result, so it
        // reflects the file after a demo licence may have been written.
        return toItem(licenseManager.rereadLicense());
    }

    // Checks the preconditions, requests a license from the license server
    // and imports the returned key like an uploaded one.
    public LicenseItem requestLicense() throws Exception {
        // The count is taken once and used for both the precondition check and the request, so
        // both see the same number.
        int syncedMailboxes = syncedMailboxes();
        // If a reason comes back, the exception is thrown before any call to the license server.
        LicensePrecondition.unmet(directoryServiceService.getSettings(), syncedMailboxes)
                .ifPresent(reason -> { throw new LicensePreconditionException(reason); });
        LicenseResponse response = licenseRequestService.get(buildLicenseRequest(syncedMailboxes));
        // The response is mapped to its DTO and written as JSON bytes so it can take the same
        // import path as an uploaded key.
        byte[] content = objectMapper.writeValueAsBytes(LicenseMapper.toDto(response));
        return uploadLicenseKey(content);
    }

    /**
     * Exceptions from the import are not caught here and reach the caller.
     */
    public LicenseItem uploadLicenseKey(byte[] content) throws Exception {
        return toItem(licenseManager.importLicenseKey(content));
    }

    /**
     * When no license is loaded, the type is sent as "unknown" and the holder as "(none)".
     */
    private LicenseRequest buildLicenseRequest(int syncedMailboxes) {
        ILicense license = licenseManager.getLicense();
        return new LicenseRequest(
                NUMBER_OF_SERVERS,
                envContext.getAppID(),
                licenseManager.getLicenseId(),
                envContext.getAppVersion().toString(3),
                Optional.ofNullable(license).map(ILicense::getLicenseType)
                        .map(Enum::toString).orElse("unknown"),
                Optional.ofNullable(license).map(ILicense::getLicensedTo).orElse("(none)"),
                syncedMailboxes,
                groupAttributesService.list().size(),
                domains(),
                1);
    }

    /**
     * Null and blank names are dropped and the rest joined with ", ": names "alpha", null, " ",
     * "beta" give "alpha, beta", and an empty list gives "".
     */
    private String domains() {
        return domainAttributesService.list().stream()
                .map(DomainAttributes::name)
                .filter(name -> Objects.nonNull(name) && !name.isBlank())
                .reduce((a, b) -> a + ", " + b)
                .orElse("");
    }

    /**
     * Loads every user-attribute entry just to take the list size; it runs on each toItem, each
     * request and each call through the context counter.
     */
    public int syncedMailboxes() {
        return userAttributesService.list().size();
    }

    // Most recent sync time across all domains, or null if none has synced.
    private Instant lastSyncedAt() {
        // Domains that never synced are filtered out; with sync times 10:00 and 12:00 the result
        // is 12:00.
        return domainAttributesService.listSummaries().stream()
                .map(DomainSummary::lastSyncedAt)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);
    }

    private LicenseItem toItem(ILicense license) {
        // A missing version limit is reported as 0.0.0 in the item's major, minor and patch
        // fields.
        IVersionInfo version = license.getVersionLimit();
        int syncedMailboxes = syncedMailboxes();
        ILicenseValid licenseValid = license.getLicenseValid();
        // The reason is passed only for an invalid license; a valid one carries null.
        return new LicenseItem(
                licenseValid.getValue(),
                licenseValid.getValue() ? null : licenseValid.getReason(),
                license.getLicenseId(),
                license.getLicenseType(),
                license.getExpiryDate(),
                license.getLicensedTo(),
                license.getApplicationId(),
                targetType(license.getLicenseTarget()),
                targetValue(license.getLicenseTarget()),
                Objects.isNull(version) ? 0 : version.getMajor(),
                Objects.isNull(version) ? 0 : version.getMinor(),
                Objects.isNull(version) ? 0 : version.getPatch(),
                syncedMailboxes,
                lastSyncedAt(),
                MailboxCountCheck.warning(license, syncedMailboxes).orElse(null));
    }

    /**
     * A null target, or a target without a type, falls back to USER, the same type the manager is
     * constructed with.
     */
    private LicenseTargetType targetType(LicenseTarget target) {
        return Objects.isNull(target) || Objects.isNull(target.licenseTargetType())
                ? LicenseTargetType.USER
                : target.licenseTargetType();
    }

    /**
     * A null target yields a value of 0.
     */
    private int targetValue(LicenseTarget target) {
        return Objects.isNull(target) ? 0 : target.value();
    }
}
