/*
 * Drives DirectoryServiceSyncService against an in-memory UnboundID LDAP server, which is started
 * once for the class on a free local port. Before each test the server is reloaded from the LDIF
 * file, and the user, group and domain tables are emptied. Connection settings with the correct
 * bind password are then saved, so a sync reads the directory and writes the three tables. Tests
 * change the directory between syncs to check updates, the pruning of domains that are gone and a
 * failed bind, reading the stored rows back through the repositories.
 */
package msh.zr.web.service;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.net.InetAddress;
import java.util.Base64;
import java.util.List;

import javax.naming.AuthenticationException;

import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.config.PersistenceConfig;
import msh.zr.web.entity.*;
import msh.zr.web.repository.*;
import msh.zr.web.service.DirectoryServiceSyncService.SyncResult;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The sync over LDAP against the directory stand-in (stubs/directory) in UnboundID's in-memory server; no test
 * transaction, so each sync step commits as in the running web.
 */
@DataJpaTest(properties = "msh.zr.install.dir=target/directory-sync-test")
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import({PersistenceConfig.class, DirectoryServiceService.class, DirectoryServiceSyncService.class})
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class DirectoryServiceSyncServiceTest {

    // Paths are relative to the module's working directory, one level up. The schema file adds the
    // directory's own object classes and attributes to the standard schema.
    private static final File DATA_LDIF = new File("../stubs/directory/zimbra.ldif");
    private static final File SCHEMA_LDIF = new File("../stubs/directory/zimbra-schema.ldif");

    private static final String BASE_DN = "dc=example,dc=com";
    // The only bind credentials the server accepts; settings() passes either this password or a
    // wrong one.
    private static final String BIND_DN = "uid=zimbra,cn=admins,cn=zimbra";
    private static final String BIND_PASSWORD = "zimbra-stand-in";

    // These are the id attribute values of the entries in the LDIF file. The findById checks show
    // that the sync uses them as primary keys.
    private static final String DOMAIN_ID = "6d0c4e38-2f4b-4a51-9a1e-0b7e5c3d2a10";
    private static final String ALICE_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5a01";
    private static final String BOB_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5a02";
    private static final String DAN_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5a04";
    private static final String SALES_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5b01";

    // A subdomain nested under the base entry, added only in the pruning test.
    private static final String LAB_DN = "dc=lab,dc=example,dc=com";
    private static final String LAB_ID = "5b8f1c2e-7a64-4f0d-8e35-2c9a1d7e6b20";

    // Static and shared by all tests; settings() reads from it the port the server picked.
    private static InMemoryDirectoryServer directory;

    @Autowired
    private DirectoryServiceService directoryServiceService;
    @Autowired
    private DirectoryServiceSyncService syncService;
    @Autowired
    private DomainAttributesRepository domainRepository;
    @Autowired
    private UserAttributesRepository userRepository;
    @Autowired
    private GroupAttributesRepository groupRepository;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // Merging the standard schema with the custom one lets entries that use the custom classes
        // and attributes pass the schema checks on import and add.
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(SCHEMA_LDIF)));
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        // Searches and compares need a successful bind, so with a wrong password a sync cannot
        // read any entries.
        config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH, OperationType.COMPARE);
        // Port 0 lets the system pick a free port, which getListenPort() reports later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("localhost"), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        // The true argument also closes any open client connections.
        directory.shutDown(true);
    }

    @BeforeEach
    void freshDirectoryAndTables() throws Exception {
        // The true argument clears all existing entries first, which undoes the changes made by an
        // earlier test. The call returns the number of entries added, expected to be 7.
        assertEquals(7, directory.importFromLDIF(true, DATA_LDIF));
        // Rows committed by an earlier test are deleted here, since no test transaction rolls them
        // back.
        userRepository.deleteAll();
        groupRepository.deleteAll();
        domainRepository.deleteAll();
        // Points the service at this server with the correct password. A test that needs a failed
        // bind saves other settings afterwards.
        directoryServiceService.saveSettings(settings(BIND_PASSWORD));
    }

    @Test
    void syncStoresTheDomainItsAccountsAndItsList() throws Exception {
        SyncResult result = syncService.sync();

        // One domain, four users, one group and no failed domains, with example.com as the single
        // per-domain entry.
        assertEquals(List.of(1, 4, 1, 0, "example.com"), List.of(result.domains(), result.totalUsers(),
                result.totalGroups(), result.failedDomains(), result.perDomain().get(0).domainName()));

        assertEquals(1, domainRepository.count());
        DomainAttributesEntity domain = domainRepository.findById(DOMAIN_ID).orElseThrow();
        assertEquals("example.com", domain.getName());
        assertEquals(BASE_DN, domain.getBaseDn());
        // Both search bases come from the domain entry's search base attributes, here ou=people;
        // the pruning test deletes those attributes.
        assertEquals("ou=people,dc=example,dc=com", domain.getUserSearchBase());
        assertEquals("ou=people,dc=example,dc=com", domain.getGroupSearchBase());
        assertEquals(4, domain.getUserCount());
        assertEquals(1, domain.getGroupCount());
        // A sync timestamp is stored; the test only checks that it is not blank.
        assertFalse(domain.getLastSyncedAt().isBlank());

        // The four accounts, sorted by address.
        assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com", "dan@example.com"),
                userRepository.findAllByDomainIdOrderByEmailAsc(DOMAIN_ID).stream().map(UserAttributesEntity::getEmail)
                        .toList());

        UserAttributesEntity alice = userRepository.findById(ALICE_ID).orElseThrow();
        assertEquals(List.of("Alice", "Martin", "Alice J. Martin", "J", "Head of Sales", "Sales", "Example Trading Ltd",
                "Leads the sales team", "Signs contracts up to any amount", "+1 202 555 0101", "+1 202 555 0111",
                "+1 202 555 0121", "+1 202 555 0131", "+1 202 555 0141", "Building A, room 12", "1 Example Street",
                "Springfield", "IL", "62701", "United States"), List.of(alice.getFirstName(), alice.getLastName(),
                alice.getDisplayName(), alice.getMiddleInitial(), alice.getJobTitle(), alice.getDepartment(),
                alice.getCompany(), alice.getDescription(), alice.getNotes(), alice.getPhoneNumber(),
                alice.getMobileNumber(), alice.getHomePhone(), alice.getPager(), alice.getFaxNumber(),
                alice.getOffice(), alice.getStreetAddress(), alice.getCity(), alice.getState(), alice.getPostalCode(),
                alice.getCountry()));
        // Aliases are kept in one column as a joined string, and splitAliases turns it back into a
        // list in the stored order.
        assertEquals(List.of("alice.martin@example.com", "sales-lead@example.com"),
                ZrDirectoryCache.splitAliases(alice.getAliases()));
        // Kept as Base64 of the JPEG.
        byte[] photo = Base64.getDecoder().decode(alice.getPhoto());
        // FF D8 is the JPEG start marker, so the decoded bytes are the image itself.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {photo[0], photo[1]});

        UserAttributesEntity dan = userRepository.findById(DAN_ID).orElseThrow();
        // Attributes missing from dan's entry are stored as empty strings, not null.
        assertEquals(List.of("Accountant", "", "", ""),
                List.of(dan.getJobTitle(), dan.getAliases(), dan.getPhoto(), dan.getMobileNumber()));

        List<GroupAttributesEntity> groups = groupRepository.findAllByDomainIdOrderByEmailAsc(DOMAIN_ID);
        assertEquals(List.of(SALES_ID), groups.stream().map(GroupAttributesEntity::getId).toList());
        GroupAttributesEntity sales = groups.get(0);
        assertEquals("sales", sales.getName());
        assertEquals("sales@example.com", sales.getEmail());
        // Group members are stored as addresses, in the same joined form as aliases.
        assertEquals(List.of("alice@example.com", "bob@example.com"),
                ZrDirectoryCache.splitAliases(sales.getMemberIds()));
        assertEquals(List.of("sales-team@example.com"), ZrDirectoryCache.splitAliases(sales.getAliases()));
    }

    @Test
    void aSecondSyncFollowsTheDirectoryWithoutDuplicates() throws Exception {
        // The first sync fills the tables; the changes below are then made directly in the
        // directory.
        syncService.sync();

        directory.deleteSubtree("uid=dan,ou=people,dc=example,dc=com");
        directory.modify("uid=bob,ou=people,dc=example,dc=com",
                new Modification(ModificationType.ADD, "zimbraMailAlias", "b.keller@example.com"));
        // Adding a forwarding address to the list entry adds a member to the sales group.
        directory.modify("uid=sales,ou=people,dc=example,dc=com",
                new Modification(ModificationType.ADD, "zimbraMailForwardingAddress", "carol@example.com"));
        SyncResult result = syncService.sync();

        // dan's row is deleted, and the counts follow the directory: 3 users, with still one group
        // and one domain.
        assertEquals(3, result.totalUsers());
        assertEquals(3, userRepository.count());
        assertTrue(userRepository.findById(DAN_ID).isEmpty());
        // The new alias is added after the existing one in the same row.
        assertEquals(List.of("bob.keller@example.com", "b.keller@example.com"),
                ZrDirectoryCache.splitAliases(userRepository.findById(BOB_ID).orElseThrow().getAliases()));
        assertEquals(1, groupRepository.count());
        assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com"),
                ZrDirectoryCache.splitAliases(groupRepository.findById(SALES_ID).orElseThrow().getMemberIds()));
        assertEquals(3, domainRepository.findById(DOMAIN_ID).orElseThrow().getUserCount());
        assertEquals(1, domainRepository.count());
    }

    @Test
    void aDomainThatLeftTheDirectoryIsPrunedWithItsUsersAndGroups() throws Exception {
        // Without search base attributes the domain's entry is the base for both searches, and the parent's
        // subtree holds the subdomain's entries too.
        directory.modify(BASE_DN, new Modification(ModificationType.DELETE, "zimbraDomainDefaultUserSearchBase"),
                new Modification(ModificationType.DELETE, "zimbraDomainDefaultGroupSearchBase"));
        // The subdomain entry carries its own id, which is how the test finds it by LAB_ID.
        directory.add(
                "dn: " + LAB_DN,
                "objectClass: top",
                "objectClass: domain",
                "objectClass: zimbraDomain",
                "dc: lab",
                "zimbraDomainName: lab.example.com",
                "zimbraId: " + LAB_ID);
        // erin has only a mail attribute and no delivery address attribute.
        directory.add(
                "dn: uid=erin," + LAB_DN,
                "objectClass: top",
                "objectClass: person",
                "objectClass: organizationalPerson",
                "objectClass: inetOrgPerson",
                "objectClass: zimbraAccount",
                "uid: erin",
                "cn: Erin Lab",
                "sn: Lab",
                "mail: erin@lab.example.com",
                "zimbraId: 5b8f1c2e-7a64-4f0d-8e35-2c9a1d7e6b21");
        // A list whose forwarding address makes erin its only member.
        directory.add(
                "dn: uid=testers," + LAB_DN,
                "objectClass: top",
                "objectClass: zimbraDistributionList",
                "uid: testers",
                "cn: testers",
                "mail: testers@lab.example.com",
                "zimbraMailForwardingAddress: erin@lab.example.com",
                "zimbraId: 5b8f1c2e-7a64-4f0d-8e35-2c9a1d7e6b22");

        SyncResult both = syncService.sync();
        assertEquals(2, both.domains());
        DomainAttributesEntity lab = domainRepository.findById(LAB_ID).orElseThrow();
        // With no search base attribute, the domain's own DN is used as the base.
        assertEquals(LAB_DN, lab.getUserSearchBase());
        assertEquals(1, lab.getUserCount());
        assertEquals(1, lab.getGroupCount());
        DomainAttributesEntity parent = domainRepository.findById(DOMAIN_ID).orElseThrow();
        // The parent keeps 4 users and 1 group even though its subtree search also reaches erin
        // and testers, so those entries count only toward the subdomain. The totals are 4+1=5
        // users and 1+1=2 groups.
        assertEquals(List.of(4, 1), List.of(parent.getUserCount(), parent.getGroupCount()));
        assertEquals(List.of(5, 2), List.of(both.totalUsers(), both.totalGroups()));
        // Without zimbraMailDeliveryAddress the account's mail is its address.
        assertEquals(List.of("erin@lab.example.com"), userRepository.findAllByDomainIdOrderByEmailAsc(LAB_ID)
                .stream().map(UserAttributesEntity::getEmail).toList());
        assertEquals(5, userRepository.count());
        assertEquals(2, groupRepository.count());

        // Removes the subdomain entry together with both entries under it.
        directory.deleteSubtree(LAB_DN);
        SyncResult one = syncService.sync();

        // The lab domain's row is pruned along with its user and its group, while the parent's 4
        // users and 1 group remain.
        assertEquals(1, one.domains());
        assertTrue(domainRepository.findById(LAB_ID).isEmpty());
        assertTrue(userRepository.findAllByDomainIdOrderByEmailAsc(LAB_ID).isEmpty());
        assertTrue(groupRepository.findAllByDomainIdOrderByEmailAsc(LAB_ID).isEmpty());
        assertEquals(List.of(DOMAIN_ID), domainRepository.findAll().stream().map(DomainAttributesEntity::getId).toList());
        assertEquals(4, userRepository.count());
        assertEquals(1, groupRepository.count());
    }

    @Test
    void theConnectionTestPassesWithTheRightPasswordAndFailsWithAWrongOne() throws Exception {
        directoryServiceService.testConnection(settings(BIND_PASSWORD));

        AuthenticationException refused = assertThrows(AuthenticationException.class,
                () -> directoryServiceService.testConnection(settings("not-the-password")));
        // Result code 49 is LDAP's invalid credentials code, and the JNDI exception message
        // carries it.
        assertTrue(refused.getMessage().contains("error code 49"), refused.getMessage());
    }

    @Test
    void aSyncThatCannotBindKeepsWhatWasStored() throws Exception {
        syncService.sync();
        // Stores a wrong password so the next sync's bind is refused.
        directoryServiceService.saveSettings(settings("not-the-password"));

        assertThrows(AuthenticationException.class, () -> syncService.sync());

        // A failed bind leaves the first sync's rows in place: one domain, four users and one
        // group.
        assertEquals(1, domainRepository.count());
        assertEquals(4, userRepository.count());
        assertEquals(1, groupRepository.count());
    }

    private static DirectoryServiceItem settings(String password) {
        // Uses the host, the server's actual port, the admin bind DN, the given password and the
        // base DN to search.
        return new DirectoryServiceItem("localhost", directory.getListenPort(), BIND_DN, password, BASE_DN, false);
    }
}
