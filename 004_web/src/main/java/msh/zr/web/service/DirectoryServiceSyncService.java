package msh.zr.web.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.entity.DomainAttributesEntity;
import msh.zr.web.entity.GroupAttributesEntity;
import msh.zr.web.entity.UserAttributesEntity;
import msh.zr.web.repository.DomainAttributesRepository;
import msh.zr.web.repository.GroupAttributesRepository;
import msh.zr.web.repository.UserAttributesRepository;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Synchronizes domains, users and groups from the configured Zimbra directory (LDAP)
 * into the local entity tables.
 *
 * <p>
 * The LDAP attribute names are the ones the Zimbra LDAP schema uses.
 * </p>
 *
 * <p>
 * Preconditions: directory service settings must have a host configured. Postconditions: the
 * {@link DomainAttributesEntity}, {@link UserAttributesEntity} and {@link GroupAttributesEntity}
 * tables mirror the directory for every successfully synced domain.
 * </p>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class DirectoryServiceSyncService {

    /**
     * Each search uses one of these object-class filters, so only entries of that class are
     * returned.
     */
    private static final String FILTER_USERS = "(objectClass=zimbraAccount)";
    private static final String FILTER_GROUPS = "(objectClass=zimbraDistributionList)";
    private static final String FILTER_DOMAINS = "(objectClass=zimbraDomain)";

    /** Zimbra LDAP attribute holding the stable Zimbra ID (falls back to a UUID if absent). */
    private static final String ATTR_ID = "zimbraId";
    private static final String ATTR_MAIL = "mail";
    /** Preferred source of a user's email; falls back to ATTR_MAIL when absent. */
    private static final String ATTR_DELIVERY_ADDRESS = "zimbraMailDeliveryAddress";
    /** Zimbra LDAP attributes for the user profile fields. */
    private static final String ATTR_GIVEN_NAME = "givenName";
    private static final String ATTR_SURNAME = "sn";
    private static final String ATTR_DISPLAY_NAME = "displayName";
    private static final String ATTR_NOTES = "zimbraNotes";
    private static final String ATTR_PHONE = "telephoneNumber";
    private static final String ATTR_MOBILE = "mobile";
    private static final String ATTR_STREET = "street";
    private static final String ATTR_CITY = "l";
    private static final String ATTR_POSTAL_CODE = "postalCode";
    private static final String ATTR_COUNTRY = "co";
    private static final String ATTR_JOB_TITLE = "title";
    private static final String ATTR_DEPARTMENT = "ou";
    private static final String ATTR_COMPANY = "company";
    private static final String ATTR_MIDDLE_INITIAL = "initials";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_HOME_PHONE = "homePhone";
    private static final String ATTR_PAGER = "pager";
    private static final String ATTR_FAX_NUMBER = "facsimileTelephoneNumber";
    private static final String ATTR_OFFICE = "physicalDeliveryOfficeName";
    private static final String ATTR_STATE = "st";
    /** Additional mail aliases on a zimbraAccount; the primary delivery address is ATTR_DELIVERY_ADDRESS. */
    private static final String ATTR_ALIASES = "zimbraMailAlias";
    /** Zimbra LDAP binary attribute that holds a user's profile photo bytes. */
    private static final String ATTR_PHOTO = "jpegPhoto";
    /** Zimbra LDAP attributes for the group fields. */
    private static final String ATTR_GROUP_NAME = "cn";
    /**
     * Group members are read from the forwarding addresses and passed to joinMembers as they come.
     */
    private static final String ATTR_GROUP_MEMBERS = "zimbraMailForwardingAddress";
    /** Zimbra LDAP attributes for the domain fields. */
    private static final String ATTR_DOMAIN_NAME = "zimbraDomainName";
    private static final String ATTR_DOMAIN_USER_SEARCH_BASE = "zimbraDomainDefaultUserSearchBase";
    private static final String ATTR_DOMAIN_GROUP_SEARCH_BASE = "zimbraDomainDefaultGroupSearchBase";

    private static final String[] USER_RETURN_ATTRIBUTES = {
            ATTR_ID, ATTR_MAIL, ATTR_DELIVERY_ADDRESS, ATTR_GIVEN_NAME, ATTR_SURNAME, ATTR_DISPLAY_NAME,
            ATTR_NOTES, ATTR_PHONE, ATTR_MOBILE, ATTR_STREET, ATTR_CITY, ATTR_POSTAL_CODE, ATTR_COUNTRY,
            ATTR_JOB_TITLE, ATTR_DEPARTMENT, ATTR_COMPANY, ATTR_MIDDLE_INITIAL, ATTR_DESCRIPTION,
            ATTR_HOME_PHONE, ATTR_PAGER, ATTR_FAX_NUMBER, ATTR_OFFICE, ATTR_STATE, ATTR_ALIASES, ATTR_PHOTO
    };
    private static final String[] GROUP_RETURN_ATTRIBUTES = {
            ATTR_ID, ATTR_MAIL, ATTR_GROUP_NAME, ATTR_GROUP_MEMBERS, ATTR_ALIASES
    };
    private static final String[] DOMAIN_RETURN_ATTRIBUTES = {
            ATTR_ID, ATTR_DOMAIN_NAME, ATTR_DOMAIN_USER_SEARCH_BASE, ATTR_DOMAIN_GROUP_SEARCH_BASE
    };

    private final DirectoryServiceService directoryServiceService;
    private final UserAttributesRepository userAttributesRepository;
    private final GroupAttributesRepository groupAttributesRepository;
    private final DomainAttributesRepository domainAttributesRepository;
    private final TransactionTemplate transactionTemplate;

    /**
     * Runs one full sync cycle: domains -> (for each domain) users + groups.
     *
     * <p>
     * Each step runs in its own transaction. Domains no longer returned by the directory are
     * hard-deleted together with their users and groups. Users fetched from LDAP provide the
     * photo as a Base64 string in the {@code photo} field.
     * </p>
     *
     * @return a summary of what was synced
     * @throws Exception if the directory cannot be reached or domain discovery fails
     */
    public SyncResult sync() throws Exception {
        DirectoryServiceItem settings = directoryServiceService.getSettings();
        // A null or blank host is rejected before any connection is attempted.
        if (Objects.isNull(settings.getHost()) || settings.getHost().isBlank()) {
            throw new IllegalStateException("Directory service host is not configured");
        }
        log.info("Starting Zimbra directory sync against {}", settings.getHost());

        // One context serves discovery and every domain search, and is closed in finally on every
        // path.
        InitialDirContext ctx = new InitialDirContext(buildEnv(settings));
        try {
            // If discovery throws, nothing has been written and pruning never runs, so an
            // unreachable directory leaves stored data as it was.
            List<DomainAttributesEntity> domains = discoverDomains(ctx, settings);
            log.info("Discovered {} domain(s)", domains.size());
            // Domain rows are saved first in their own transaction, so every discovered domain has
            // a row before its users and groups are replaced.
            transactionTemplate.executeWithoutResult(tx ->
                    domains.forEach(domainAttributesRepository::save));

            List<DomainSyncResult> perDomain = new ArrayList<>();
            // Ids are recorded before syncDomain runs. A domain whose sync fails still counts as
            // seen and is not pruned.
            Set<String> seenIds = new HashSet<>();
            for (DomainAttributesEntity domain : domains) {
                seenIds.add(domain.getId());
                perDomain.add(syncDomain(ctx, domain, domains));
            }

            // Pruning runs only after every domain was attempted. It uses the ids discovered in
            // this run, not the ones that synced successfully.
            transactionTemplate.executeWithoutResult(tx -> pruneDisappearedDomains(seenIds));

            // The domain count includes domains whose sync failed.
            SyncResult result = new SyncResult(domains.size(), perDomain);
            log.info("Zimbra directory sync finished: {} domain(s), {} user(s), {} group(s), {} failure(s)",
                    result.domains(), result.totalUsers(), result.totalGroups(), result.failedDomains());
            return result;
        } finally {
            ctx.close();
        }
    }

    private List<DomainAttributesEntity> discoverDomains(InitialDirContext ctx, DirectoryServiceItem settings)
            throws Exception {
        String searchBase = pickDiscoveryBase(settings);
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(DOMAIN_RETURN_ATTRIBUTES);
        // Searches the whole subtree below the discovery base. An empty base starts at the context
        // root.
        NamingEnumeration<SearchResult> results = ctx.search(searchBase, FILTER_DOMAINS, controls);
        List<DomainAttributesEntity> discovered = new ArrayList<>();
        while (results.hasMore()) {
            DomainAttributesEntity entity = toDomainEntity(results.next());
            if (Objects.nonNull(entity)) {
                discovered.add(entity);
            }
        }
        return discovered;
    }

    private DomainSyncResult syncDomain(InitialDirContext ctx, DomainAttributesEntity domain,
            List<DomainAttributesEntity> domains) {
        // The entries of a discovered domain nested under this one's, as a subdomain is below its
        // parent, end with its base; that domain's own search returns them.
        String ownBase = "," + domain.getBaseDn().toLowerCase(Locale.ROOT);
        List<String> nestedBases = domains.stream().map(other -> "," + other.getBaseDn().toLowerCase(Locale.ROOT))
                .filter(base -> base.endsWith(ownBase) && !base.equals(ownBase)).toList();
        try {
            // Both fetches finish before any write. A failure in either leaves the domain's
            // previously stored users and groups untouched.
            List<UserAttributesEntity> users = fetchUsers(ctx, domain, nestedBases);
            List<GroupAttributesEntity> groups = fetchGroups(ctx, domain, nestedBases);

            // Counts and timestamp are updated only after users and groups loaded; the domain's users,
            // groups and row are replaced in one transaction.
            domain.setUserCount(users.size());
            domain.setGroupCount(groups.size());
            // Stored as the ISO-8601 UTC text of Instant.toString.
            domain.setLastSyncedAt(Instant.now().toString());
            // Delete-then-insert runs in one transaction, so a failure during the writes rolls
            // back to the previous set.
            transactionTemplate.executeWithoutResult(tx -> {
                userAttributesRepository.deleteAllByDomainId(domain.getId());
                users.forEach(userAttributesRepository::save);
                groupAttributesRepository.deleteAllByDomainId(domain.getId());
                groups.forEach(groupAttributesRepository::save);
                domainAttributesRepository.save(domain);
            });
            return new DomainSyncResult(domain.getName(), users.size(), groups.size(), "");
        } catch (Exception ex) {
            // On failure only lastSyncedAt advances. The stored counts, users and groups keep
            // their earlier values, so counts set above are taken back from the stored row.
            log.warn("Sync failed for domain {}", domain.getName(), ex);
            domainAttributesRepository.findById(domain.getId()).ifPresent(stored -> {
                domain.setUserCount(stored.getUserCount());
                domain.setGroupCount(stored.getGroupCount());
            });
            domain.setLastSyncedAt(Instant.now().toString());
            transactionTemplate.executeWithoutResult(tx -> domainAttributesRepository.save(domain));
            return new DomainSyncResult(domain.getName(), 0, 0,
                    Objects.isNull(ex.getMessage()) ? ex.getClass().getSimpleName() : ex.getMessage());
        }
    }

    private List<UserAttributesEntity> fetchUsers(InitialDirContext ctx, DomainAttributesEntity domain,
            List<String> nestedBases) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(USER_RETURN_ATTRIBUTES);
        NamingEnumeration<SearchResult> results = ctx.search(domain.getUserSearchBase(), FILTER_USERS, controls);
        List<UserAttributesEntity> users = new ArrayList<>();
        while (results.hasMore()) {
            SearchResult result = results.next();
            UserAttributesEntity entity = toUserEntity(result, domain.getId());
            if (Objects.nonNull(entity) && !inNestedDomain(result, nestedBases)) {
                users.add(entity);
            }
        }
        // getPhoto is never null here, because toUserEntity always stores at least an empty
        // string.
        long withPhoto = users.stream().filter(user -> !user.getPhoto().isEmpty()).count();
        log.info("Domain {}: {} user(s), {} with a {} photo",
                domain.getName(), users.size(), withPhoto, ATTR_PHOTO);
        return users;
    }

    private List<GroupAttributesEntity> fetchGroups(InitialDirContext ctx, DomainAttributesEntity domain,
            List<String> nestedBases) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(GROUP_RETURN_ATTRIBUTES);
        NamingEnumeration<SearchResult> results =
                ctx.search(domain.getGroupSearchBase(), FILTER_GROUPS, controls);
        List<GroupAttributesEntity> groups = new ArrayList<>();
        while (results.hasMore()) {
            SearchResult result = results.next();
            GroupAttributesEntity entity = toGroupEntity(result, domain.getId());
            if (Objects.nonNull(entity) && !inNestedDomain(result, nestedBases)) {
                groups.add(entity);
            }
        }
        return groups;
    }

    /** True when the entry lies below one of the nested domains' entries (their bases as syncDomain makes them). */
    private boolean inNestedDomain(SearchResult result, List<String> nestedBases) {
        String dn = Objects.toString(result.getNameInNamespace(), "").toLowerCase(Locale.ROOT);
        return nestedBases.stream().anyMatch(dn::endsWith);
    }

    /** Hard deletes domains (and all their users and groups) that were no longer returned by the directory. */
    private void pruneDisappearedDomains(Set<String> seenIds) {
        // The list includes the rows saved earlier in this run. Those are skipped through seenIds.
        List<DomainAttributesEntity> existing = domainAttributesRepository.findAll();
        for (DomainAttributesEntity entity : existing) {
            if (seenIds.contains(entity.getId())) {
                continue;
            }
            log.info("Domain {} disappeared - hard deleting with its users and groups", entity.getName());
            // Users and groups are removed before the domain row itself.
            userAttributesRepository.deleteAllByDomainId(entity.getId());
            groupAttributesRepository.deleteAllByDomainId(entity.getId());
            domainAttributesRepository.delete(entity);
        }
    }

    private Hashtable<String, Object> buildEnv(DirectoryServiceItem settings) {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        String scheme = settings.isUseSsl() ? "ldaps" : "ldap";
        env.put(Context.PROVIDER_URL, scheme + "://" + settings.getHost() + ":" + settings.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, settings.getBindDn());
        env.put(Context.SECURITY_CREDENTIALS, settings.getPassword());
        // Follow referrals instead of failing on them.
        env.put(Context.REFERRAL, "follow");
        // Return jpegPhoto as raw byte[] instead of a String.
        env.put("java.naming.ldap.attributes.binary", ATTR_PHOTO);
        return env;
    }

    private String pickDiscoveryBase(DirectoryServiceItem settings) {
        // A null discovery base becomes the empty name, so discovery searches from the context
        // root.
        return Objects.isNull(settings.getDiscoveryBaseDn()) ? "" : settings.getDiscoveryBaseDn();
    }

    private UserAttributesEntity toUserEntity(SearchResult result, String domainId) {
        Attributes attributes = result.getAttributes();
        if (Objects.isNull(attributes)) {
            return null;
        }
        String id = firstValue(attributes, ATTR_ID);
        // Without zimbraId the user gets a fresh random id, which differs on every run because the
        // domain's rows are replaced each time.
        if (Objects.isNull(id) || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        String email = firstValue(attributes, ATTR_DELIVERY_ADDRESS);
        // A blank delivery address counts as absent, and mail is used instead. If both are missing
        // the email is stored empty.
        if (Objects.isNull(email) || email.isBlank()) {
            email = firstValue(attributes, ATTR_MAIL);
        }
        UserAttributesEntity entity = new UserAttributesEntity();
        entity.setId(id);
        entity.setDomainId(domainId);
        entity.setEmail(nullToEmpty(email));
        entity.setFirstName(nullToEmpty(firstValue(attributes, ATTR_GIVEN_NAME)));
        entity.setLastName(nullToEmpty(firstValue(attributes, ATTR_SURNAME)));
        entity.setDisplayName(nullToEmpty(firstValue(attributes, ATTR_DISPLAY_NAME)));
        entity.setNotes(nullToEmpty(firstValue(attributes, ATTR_NOTES)));
        entity.setPhoneNumber(nullToEmpty(firstValue(attributes, ATTR_PHONE)));
        entity.setMobileNumber(nullToEmpty(firstValue(attributes, ATTR_MOBILE)));
        entity.setStreetAddress(nullToEmpty(firstValue(attributes, ATTR_STREET)));
        entity.setCity(nullToEmpty(firstValue(attributes, ATTR_CITY)));
        entity.setPostalCode(nullToEmpty(firstValue(attributes, ATTR_POSTAL_CODE)));
        entity.setCountry(nullToEmpty(firstValue(attributes, ATTR_COUNTRY)));
        entity.setJobTitle(nullToEmpty(firstValue(attributes, ATTR_JOB_TITLE)));
        entity.setDepartment(nullToEmpty(firstValue(attributes, ATTR_DEPARTMENT)));
        entity.setCompany(nullToEmpty(firstValue(attributes, ATTR_COMPANY)));
        entity.setMiddleInitial(nullToEmpty(firstValue(attributes, ATTR_MIDDLE_INITIAL)));
        entity.setDescription(nullToEmpty(firstValue(attributes, ATTR_DESCRIPTION)));
        entity.setHomePhone(nullToEmpty(firstValue(attributes, ATTR_HOME_PHONE)));
        entity.setPager(nullToEmpty(firstValue(attributes, ATTR_PAGER)));
        entity.setFaxNumber(nullToEmpty(firstValue(attributes, ATTR_FAX_NUMBER)));
        entity.setOffice(nullToEmpty(firstValue(attributes, ATTR_OFFICE)));
        entity.setState(nullToEmpty(firstValue(attributes, ATTR_STATE)));
        entity.setAliases(ZrDirectoryCache.joinAliases(allValues(attributes, ATTR_ALIASES)));
        // The photo is stored as Base64 text, or as an empty string when the entry has none.
        entity.setPhoto(nullToEmpty(firstValueAsBase64(attributes, ATTR_PHOTO)));
        return entity;
    }

    private GroupAttributesEntity toGroupEntity(SearchResult result, String domainId) {
        Attributes attributes = result.getAttributes();
        if (Objects.isNull(attributes)) {
            return null;
        }
        String id = firstValue(attributes, ATTR_ID);
        if (Objects.isNull(id) || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        GroupAttributesEntity entity = new GroupAttributesEntity();
        entity.setId(id);
        entity.setDomainId(domainId);
        entity.setEmail(nullToEmpty(firstValue(attributes, ATTR_MAIL)));
        entity.setName(nullToEmpty(firstValue(attributes, ATTR_GROUP_NAME)));
        entity.setMemberIds(ZrDirectoryCache.joinMembers(allValues(attributes, ATTR_GROUP_MEMBERS)));
        entity.setAliases(ZrDirectoryCache.joinAliases(allValues(attributes, ATTR_ALIASES)));
        return entity;
    }

    /**
     * Builds one {@link DomainAttributesEntity} from an LDAP {@code zimbraDomain} entry.
     *
     * <p>
     * The user and group search bases come from the domain's {@code zimbraDomainDefaultUserSearchBase}
     * and {@code zimbraDomainDefaultGroupSearchBase} attributes. When those attributes are absent or
     * blank, the search bases fall back to the domain's base DN so the domain can still be synced.
     * </p>
     *
     * @param result the domain search result to convert
     * @return the mapped domain entity, or null when the result has no attributes
     */
    private DomainAttributesEntity toDomainEntity(SearchResult result) {
        Attributes attributes = result.getAttributes();
        if (Objects.isNull(attributes)) {
            return null;
        }
        String id = firstValue(attributes, ATTR_ID);
        // A domain without zimbraId gets a new random id each run, so findById never matches it.
        // It starts with zero counts, and its previous row is pruned as unseen.
        if (Objects.isNull(id) || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        String name = nullToEmpty(firstValue(attributes, ATTR_DOMAIN_NAME));
        // The entry's full DN is preferred, so the name only matters when no DN is available.
        String baseDn = deriveBaseDn(name, result);
        // Per-domain search bases. Fall back to the domain's own base DN when the attribute is not
        // present on this domain entry.
        String configuredUserBase = firstValue(attributes, ATTR_DOMAIN_USER_SEARCH_BASE);
        String configuredGroupBase = firstValue(attributes, ATTR_DOMAIN_GROUP_SEARCH_BASE);

        // Upsert: reuse the existing row so the sync does not wipe the synced userCount, groupCount
        // and lastSyncedAt on every directory import run.
        Optional<DomainAttributesEntity> existing = domainAttributesRepository.findById(id);
        DomainAttributesEntity entity = existing.orElseGet(DomainAttributesEntity::new);
        entity.setId(id);
        entity.setName(name);
        entity.setBaseDn(baseDn);
        // A blank configured base counts as absent, and the domain's base DN is used instead.
        entity.setUserSearchBase(Objects.nonNull(configuredUserBase) && !configuredUserBase.isBlank()
                ? configuredUserBase : baseDn);
        entity.setGroupSearchBase(Objects.nonNull(configuredGroupBase) && !configuredGroupBase.isBlank()
                ? configuredGroupBase : baseDn);
        // New domain starts empty; an existing domain keeps its synced counts and timestamp.
        if (existing.isEmpty()) {
            entity.setUserCount(0);
            entity.setGroupCount(0);
            entity.setLastSyncedAt("");
        }
        return entity;
    }

    /**
     * Resolves the base DN for a domain, preferring the LDAP entry's full DN and falling back
     * to a dotted-domain-name conversion.
     *
     * @param domainName the {@code zimbraDomainName} attribute value
     * @param result the domain search result, used for its {@code getNameInNamespace()}
     * @return an LDAP base DN such as {@code dc=example,dc=com}, or empty when unresolvable
     */
    private String deriveBaseDn(String domainName, SearchResult result) {
        // The search result's full DN already locates the domain entry, so it needs no conversion.
        String fullDn = result.getNameInNamespace();
        if (Objects.nonNull(fullDn) && !fullDn.isBlank()) {
            return fullDn;
        }
        if (Objects.isNull(domainName) || domainName.isBlank()) {
            return "";
        }
        // Example: "mail.example.com" becomes "dc=mail,dc=example,dc=com".
        return Arrays.stream(domainName.split("\\."))
                .map(part -> "dc=" + part)
                .reduce((a, b) -> a + "," + b)
                .orElse("");
    }

    private String firstValue(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        // An attribute present with no values is treated the same as a missing one.
        if (Objects.isNull(attribute) || attribute.size() == 0) {
            return null;
        }
        try {
            Object raw = attribute.get(0);
            return Objects.isNull(raw) ? null : raw.toString();
        } catch (Exception ex) {
            log.debug("Failed to read attribute {}", name, ex);
            return null;
        }
    }

    /**
     * Reads a binary LDAP attribute and returns a byte[] value as a Base64 string (other values
     * as their string form), or null when the attribute is missing or empty.
     *
     * <p>
     * Falls back to the {@code ;binary}-suffixed attribute name when the plain one is absent.
     * </p>
     */
    private String firstValueAsBase64(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        if (Objects.isNull(attribute)) {
            // Some servers return binary attributes under the ";binary" name, so that name is
            // tried when the plain one is missing.
            attribute = attributes.get(name + ";binary");
        }
        if (Objects.isNull(attribute) || attribute.size() == 0) {
            return null;
        }
        try {
            Object raw = attribute.get(0);
            // Values arrive as byte[] because buildEnv registers the photo attribute as binary.
            // Any other value is kept as its string form.
            if (raw instanceof byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            }
            return Objects.isNull(raw) ? null : raw.toString();
        } catch (Exception ex) {
            log.debug("Failed to read binary attribute {}", name, ex);
            return null;
        }
    }

    private List<String> allValues(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        List<String> out = new ArrayList<>();
        if (Objects.isNull(attribute)) {
            return out;
        }
        // Null values and values that fail to read are skipped, and the remaining values keep
        // their order.
        for (int i = 0; i < attribute.size(); i++) {
            try {
                Object raw = attribute.get(i);
                if (Objects.nonNull(raw)) {
                    out.add(raw.toString());
                }
            } catch (Exception ex) {
                log.debug("Failed to read multi-value attribute {} at index {}", name, i, ex);
            }
        }
        return out;
    }

    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

    /** Per-domain outcome of a sync run. */
    public record DomainSyncResult(String domainName, int users, int groups, String failure) {
        public boolean failed() {
            // Successful results carry an empty failure string, so only a non-blank message marks
            // a domain as failed.
            return Objects.nonNull(failure) && !failure.isBlank();
        }
    }

    /** Aggregate outcome of a full sync run. */
    public record SyncResult(int domains, List<DomainSyncResult> perDomain) {
        public int totalUsers() {
            // Failed domains report zero users and groups, so they add nothing to the totals.
            return perDomain.stream().mapToInt(DomainSyncResult::users).sum();
        }
        public int totalGroups() {
            return perDomain.stream().mapToInt(DomainSyncResult::groups).sum();
        }
        public int failedDomains() {
            return (int) perDomain.stream().filter(DomainSyncResult::failed).count();
        }
    }
}
