/*
 * Reads synced domain rows and maps each one either to the shared DomainAttributes record, which
 * holds only id and name, or to a DomainSummary that adds search bases, counts and the last sync
 * time. List methods sort by name.
 */
package msh.zr.web.service;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.app.lib.userattributes.DomainAttributes;
import msh.zr.web.entity.DomainAttributesEntity;
import msh.zr.web.repository.DomainAttributesRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Read-only access to synced domain attributes. */
@Service
@RequiredArgsConstructor
public class DomainAttributesService {

    private final DomainAttributesRepository repository;

    @Transactional(readOnly = true)
    public List<DomainAttributes> list() {
        // Sorted by domain name ascending.
        return repository.findAllByOrderByNameAsc().stream().map(this::toRecord).toList();
    }

    @Transactional(readOnly = true)
    public Optional<DomainAttributes> findById(String id) {
        return repository.findById(id).map(this::toRecord);
    }

    /** Domain summaries with search bases, user/group counts and last sync time. */
    @Transactional(readOnly = true)
    public List<DomainSummary> listSummaries() {
        return repository.findAllByOrderByNameAsc().stream().map(this::toSummary).toList();
    }

    @Transactional(readOnly = true)
    public Optional<DomainSummary> findSummary(String id) {
        return repository.findById(id).map(this::toSummary);
    }

    private DomainAttributes toRecord(DomainAttributesEntity e) {
        return new DomainAttributes(e.getId(), e.getName());
    }

    /**
     * Copies the stored fields directly, except lastSyncedAt, which is stored as text and turned
     * into an Instant.
     */
    private DomainSummary toSummary(DomainAttributesEntity e) {
        return new DomainSummary(e.getId(), e.getName(),
                e.getBaseDn(), e.getUserSearchBase(), e.getGroupSearchBase(),
                e.getUserCount(), e.getGroupCount(), parseLastSyncedAt(e.getLastSyncedAt()));
    }

    private Instant parseLastSyncedAt(String value) {
        // Null or blank text means the domain has no recorded sync time.
        if (value == null || value.isBlank()) return null;
        try {
            // Instant.parse accepts only an ISO-8601 UTC instant ending in Z. Text without a zone,
            // or with an offset form it rejects, falls to the catch below.
            return Instant.parse(value);
        } catch (Exception ex) {
            return null; // unparseable value — show no time
        }
    }
}
