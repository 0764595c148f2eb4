/*
 * Reads synced group rows and maps each to GroupAttributes. The member ids, stored as
 * newline-separated text, are split into a list, and the aliases are split with
 * ZrDirectoryCache.splitAliases.
 */
package msh.zr.web.service;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.app.lib.userattributes.GroupAttributes;
import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.entity.GroupAttributesEntity;
import msh.zr.web.repository.GroupAttributesRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Read-only access to synced group attributes. */
@Service
@RequiredArgsConstructor
public class GroupAttributesService {

    /** Separates the member ids in the stored memberIds column. */
    static final String MEMBER_SEPARATOR = "\n";

    private final GroupAttributesRepository repository;

    @Transactional(readOnly = true)
    public List<GroupAttributes> list() {
        // Sorted by group email ascending.
        return repository.findAllByOrderByEmailAsc().stream().map(this::toRecord).toList();
    }

    /** Groups of the given domain, ordered by email. */
    @Transactional(readOnly = true)
    public List<GroupAttributes> listByDomainId(String domainId) {
        return repository.findAllByDomainIdOrderByEmailAsc(domainId).stream()
                .map(this::toRecord).toList();
    }

    @Transactional(readOnly = true)
    public Optional<GroupAttributes> findById(String id) {
        return repository.findById(id).map(this::toRecord);
    }

    private GroupAttributes toRecord(GroupAttributesEntity e) {
        return new GroupAttributes(e.getId(), e.getEmail(), e.getName(),
                parseMembers(e.getMemberIds()),
                ZrDirectoryCache.splitAliases(e.getAliases()));
    }

    /**
     * A null or blank column gives an empty list. Otherwise entries are trimmed and blanks
     * dropped, so "u1\r\nu2\n\n" yields [u1, u2], and the trim also removes carriage returns from
     * CRLF text.
     */
    private List<String> parseMembers(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        return Arrays.stream(raw.split(MEMBER_SEPARATOR))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .toList();
    }

}
