package msh.zr.web.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.naming.AuthenticationException;

import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.config.PersistenceConfig;
import msh.zr.web.entity.DomainAttributesEntity;
import msh.zr.web.entity.GroupAttributesEntity;
import msh.zr.web.entity.UserAttributesEntity;
import msh.zr.web.repository.DomainAttributesRepository;
import msh.zr.web.repository.GroupAttributesRepository;
import msh.zr.web.repository.UserAttributesRepository;
import msh.zr.web.service.DirectoryServiceSyncService.SyncResult;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The directory sync against the directory stand-in: UnboundID's in-memory directory server loaded with the
 * project's {@code stubs/directory/zimbra.ldif} and checked against its {@code zimbra-schema.ldif} (README,
 * "Stand-ins"), reached over real LDAP on localhost by the JNDI code of {@link DirectoryServiceSyncService}.
 *
 * <p>
 * The services are the program's own beans on the program's database setup ({@link PersistenceConfig}: a SQLite
 * file in a temporary install directory, migrated by the shared migrations). No test transaction wraps the
 * calls, so each sync step commits in its own transaction as it does in the running web.
 * </p>
 */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import({PersistenceConfig.class, DirectoryServiceService.class, DirectoryServiceSyncService.class})
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class DirectoryServiceSyncServiceTest {

    /** The stand-in's files, relative to the 004_web module where Maven runs the tests. */
    private static final File DATA_LDIF = new File("../stubs/directory/zimbra.ldif");
    private static final File SCHEMA_LDIF = new File("../stubs/directory/zimbra-schema.ldif");

    private static final String BASE_DN = "dc=example,dc=com";
    private static final String BIND_DN = "uid=zimbra,cn=admins,cn=zimbra";
    private static final String BIND_PASSWORD = "zimbra-stand-in";

    /** Ids as written in zimbra.ldif. */
    private static final String DOMAIN_ID = "6d0c4e38-2f4b-4a51-9a1e-0b7e5c3d2a10";
    private static final String ALICE_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5a01";
    private static final String BOB_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5a02";
    private static final String DAN_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5a04";
    private static final String SALES_ID = "0f6e2b1a-8c3d-4e5f-9a7b-1c2d3e4f5b01";

    /** A second domain the tests add below the first and later take away again. */
    private static final String LAB_DN = "dc=lab,dc=example,dc=com";
    private static final String LAB_ID = "5b8f1c2e-7a64-4f0d-8e35-2c9a1d7e6b20";

    private static Path installDir;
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

    @DynamicPropertySource
    static void installDirectory(DynamicPropertyRegistry registry) throws IOException {
        installDir = Files.createTempDirectory("zr-directory-sync-test");
        registry.add("msh.zr.install.dir", () -> installDir.toString());
        registry.add("msh.zr.db.path", () -> "");
    }

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // The same schema the README's start command gives the tool: UnboundID's standard one plus the stand-in's.
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(SCHEMA_LDIF)));
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH, OperationType.COMPARE);
        // Port 0: a free port is chosen.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("localhost"), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() throws IOException {
        if (directory != null) {
            directory.shutDown(true);
        }
        if (installDir != null) {
            try (Stream<Path> paths = Files.walk(installDir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @BeforeEach
    void freshDirectoryAndTables() throws Exception {
        // The directory as the LDIF has it (the import clears it first), the synced tables empty.
        assertEquals(7, directory.importFromLDIF(true, DATA_LDIF));
        userRepository.deleteAll();
        groupRepository.deleteAll();
        domainRepository.deleteAll();
        directoryServiceService.saveSettings(settings(BIND_PASSWORD));
    }

    @Test
    void syncStoresTheDomainItsAccountsAndItsList() throws Exception {
        SyncResult result = syncService.sync();

        assertEquals(1, result.domains());
        assertEquals(4, result.totalUsers());
        assertEquals(1, result.totalGroups());
        assertEquals(0, result.failedDomains());
        assertEquals("example.com", result.perDomain().get(0).domainName());

        List<DomainAttributesEntity> domains = domainRepository.findAll();
        assertEquals(1, domains.size());
        DomainAttributesEntity domain = domains.get(0);
        assertEquals(DOMAIN_ID, domain.getId());
        assertEquals("example.com", domain.getName());
        assertEquals(BASE_DN, domain.getBaseDn());
        assertEquals("ou=people,dc=example,dc=com", domain.getUserSearchBase());
        assertEquals("ou=people,dc=example,dc=com", domain.getGroupSearchBase());
        assertEquals(4, domain.getUserCount());
        assertEquals(1, domain.getGroupCount());
        assertFalse(domain.getLastSyncedAt().isBlank());

        List<UserAttributesEntity> users = userRepository.findAllByDomainIdOrderByEmailAsc(DOMAIN_ID);
        assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com", "dan@example.com"),
                users.stream().map(UserAttributesEntity::getEmail).toList());

        UserAttributesEntity alice = userRepository.findById(ALICE_ID).orElseThrow();
        assertEquals("Alice", alice.getFirstName());
        assertEquals("Martin", alice.getLastName());
        assertEquals("Alice J. Martin", alice.getDisplayName());
        assertEquals("J", alice.getMiddleInitial());
        assertEquals("Head of Sales", alice.getJobTitle());
        assertEquals("Sales", alice.getDepartment());
        assertEquals("Example Trading Ltd", alice.getCompany());
        assertEquals("Leads the sales team", alice.getDescription());
        assertEquals("Signs contracts up to any amount", alice.getNotes());
        assertEquals("+1 202 555 0101", alice.getPhoneNumber());
        assertEquals("+1 202 555 0111", alice.getMobileNumber());
        assertEquals("+1 202 555 0121", alice.getHomePhone());
        assertEquals("+1 202 555 0131", alice.getPager());
        assertEquals("+1 202 555 0141", alice.getFaxNumber());
        assertEquals("Building A, room 12", alice.getOffice());
        assertEquals("1 Example Street", alice.getStreetAddress());
        assertEquals("Springfield", alice.getCity());
        assertEquals("IL", alice.getState());
        assertEquals("62701", alice.getPostalCode());
        assertEquals("United States", alice.getCountry());
        assertEquals(List.of("alice.martin@example.com", "sales-lead@example.com"),
                ZrDirectoryCache.splitAliases(alice.getAliases()));
        // The photo arrives as bytes (binary attribute) and is kept as Base64 of a JPEG.
        byte[] photo = Base64.getDecoder().decode(alice.getPhoto());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {photo[0], photo[1]});

        UserAttributesEntity dan = userRepository.findById(DAN_ID).orElseThrow();
        assertEquals("Accountant", dan.getJobTitle());
        assertEquals("", dan.getAliases());
        assertEquals("", dan.getPhoto());
        assertEquals("", dan.getMobileNumber());

        List<GroupAttributesEntity> groups = groupRepository.findAllByDomainIdOrderByEmailAsc(DOMAIN_ID);
        assertEquals(1, groups.size());
        GroupAttributesEntity sales = groups.get(0);
        assertEquals(SALES_ID, sales.getId());
        assertEquals("sales", sales.getName());
        assertEquals("sales@example.com", sales.getEmail());
        assertEquals(List.of("alice@example.com", "bob@example.com"),
                ZrDirectoryCache.splitAliases(sales.getMemberIds()));
        assertEquals(List.of("sales-team@example.com"), ZrDirectoryCache.splitAliases(sales.getAliases()));
    }

    @Test
    void aSecondSyncFollowsTheDirectoryWithoutDuplicates() throws Exception {
        syncService.sync();

        directory.deleteSubtree("uid=dan,ou=people,dc=example,dc=com");
        directory.modify("uid=bob,ou=people,dc=example,dc=com",
                new Modification(ModificationType.ADD, "zimbraMailAlias", "b.keller@example.com"));
        directory.modify("uid=sales,ou=people,dc=example,dc=com",
                new Modification(ModificationType.ADD, "zimbraMailForwardingAddress", "carol@example.com"));
        SyncResult result = syncService.sync();

        assertEquals(3, result.totalUsers());
        assertEquals(3, userRepository.count());
        assertTrue(userRepository.findById(DAN_ID).isEmpty());
        assertEquals(List.of("bob.keller@example.com", "b.keller@example.com"),
                ZrDirectoryCache.splitAliases(userRepository.findById(BOB_ID).orElseThrow().getAliases()));
        assertEquals(1, groupRepository.count());
        assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com"),
                ZrDirectoryCache.splitAliases(groupRepository.findById(SALES_ID).orElseThrow().getMemberIds()));
        DomainAttributesEntity domain = domainRepository.findById(DOMAIN_ID).orElseThrow();
        assertEquals(3, domain.getUserCount());
        assertEquals(1, domainRepository.count());
    }

    @Test
    void aDomainThatLeftTheDirectoryIsPrunedWithItsUsersAndGroups() throws Exception {
        // A second domain without search base attributes: its own entry is then the base for both searches.
        directory.add(
                "dn: " + LAB_DN,
                "objectClass: top",
                "objectClass: domain",
                "objectClass: zimbraDomain",
                "dc: lab",
                "zimbraDomainName: lab.example.com",
                "zimbraId: " + LAB_ID);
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
        assertEquals(LAB_DN, lab.getUserSearchBase());
        assertEquals(1, lab.getUserCount());
        assertEquals(1, lab.getGroupCount());
        // Without zimbraMailDeliveryAddress the account's mail is its address.
        assertEquals(List.of("erin@lab.example.com"), userRepository.findAllByDomainIdOrderByEmailAsc(LAB_ID)
                .stream().map(UserAttributesEntity::getEmail).toList());
        assertEquals(5, userRepository.count());
        assertEquals(2, groupRepository.count());

        directory.deleteSubtree(LAB_DN);
        SyncResult one = syncService.sync();

        assertEquals(1, one.domains());
        assertTrue(domainRepository.findById(LAB_ID).isEmpty());
        assertTrue(userRepository.findAllByDomainIdOrderByEmailAsc(LAB_ID).isEmpty());
        assertTrue(groupRepository.findAllByDomainIdOrderByEmailAsc(LAB_ID).isEmpty());
        // The domain still in the directory keeps everything.
        assertEquals(List.of(DOMAIN_ID), domainRepository.findAll().stream().map(DomainAttributesEntity::getId).toList());
        assertEquals(4, userRepository.count());
        assertEquals(1, groupRepository.count());
    }

    @Test
    void theConnectionTestPassesWithTheRightPasswordAndFailsWithAWrongOne() throws Exception {
        directoryServiceService.testConnection(settings(BIND_PASSWORD));

        AuthenticationException refused = assertThrows(AuthenticationException.class,
                () -> directoryServiceService.testConnection(settings("not-the-password")));
        assertTrue(refused.getMessage().contains("error code 49"), refused.getMessage());
    }

    @Test
    void aSyncThatCannotBindKeepsWhatWasStored() throws Exception {
        syncService.sync();
        directoryServiceService.saveSettings(settings("not-the-password"));

        assertThrows(AuthenticationException.class, () -> syncService.sync());

        assertEquals(1, domainRepository.count());
        assertEquals(4, userRepository.count());
        assertEquals(1, groupRepository.count());
    }

    private static DirectoryServiceItem settings(String password) {
        return new DirectoryServiceItem("localhost", directory.getListenPort(), BIND_DN, password, BASE_DN, false);
    }
}
