/*
 * Gives read-only access to stored user attributes, converting each repository entity into a built
 * UserAttributes record before it leaves the service. Every public method runs in a read-only
 * transaction and passes its results through the same private mapper. The two list methods return
 * records ordered by email ascending, and the single lookups return an empty Optional when nothing
 * matches.
 */
package msh.zr.web.service;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.app.lib.userattributes.UserAttributes;
import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.entity.UserAttributesEntity;
import msh.zr.web.repository.UserAttributesRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class UserAttributesService {

    private final UserAttributesRepository repository;

    @Transactional(readOnly = true)
    public List<UserAttributes> list() {
        // Sorting happens in the repository query, so callers get email-ascending order without
        // sorting again; with no rows the stream maps nothing and the result is an empty list.
        return repository.findAllByOrderByEmailAsc().stream()
                .map(this::toRecord)
                .toList();
    }

    @Transactional(readOnly = true)
    public List<UserAttributes> listByDomainId(String domainId) {
        return repository.findAllByDomainIdOrderByEmailAsc(domainId).stream()
                .map(this::toRecord)
                .toList();
    }

    @Transactional(readOnly = true)
    public Optional<UserAttributes> findById(String id) {
        return repository.findById(id).map(this::toRecord);
    }

    @Transactional(readOnly = true)
    public Optional<UserAttributes> findByEmail(String email) {
        // The match ignores case and takes only the first hit, so when several rows share an email
        // differing only in case, just one of them is returned.
        return repository.findFirstByEmailIgnoreCase(email).map(this::toRecord);
    }

    /**
     * Copies each entity field one-to-one onto the builder; the one exception is aliases, whose
     * stored value is passed through ZrDirectoryCache.splitAliases before it is set.
     */
    private UserAttributes toRecord(UserAttributesEntity e) {
        return UserAttributes.builder()
                .id(e.getId())
                .email(e.getEmail())
                .firstName(e.getFirstName())
                .lastName(e.getLastName())
                .displayName(e.getDisplayName())
                .notes(e.getNotes())
                .phoneNumber(e.getPhoneNumber())
                .mobileNumber(e.getMobileNumber())
                .streetAddress(e.getStreetAddress())
                .city(e.getCity())
                .postalCode(e.getPostalCode())
                .country(e.getCountry())
                .jobTitle(e.getJobTitle())
                .department(e.getDepartment())
                .company(e.getCompany())
                .middleInitial(e.getMiddleInitial())
                .description(e.getDescription())
                .homePhone(e.getHomePhone())
                .pager(e.getPager())
                .faxNumber(e.getFaxNumber())
                .office(e.getOffice())
                .state(e.getState())
                .aliases(ZrDirectoryCache.splitAliases(e.getAliases()))
                .photo(e.getPhoto())
                .build();
    }
}
