/*
 * Runs AppUserService against a real SQLite schema in a JPA test slice, where each test's writes
 * are rolled back when it ends. The install directory and the first-start admin password come from
 * dynamic properties. A small nested configuration supplies the PasswordEncoder bean that the
 * service and the hash checks share. Tests call the service and then read the repository directly
 * to check what was stored: the default admin, name normalisation and ordering, the guards that
 * keep an enabled administrator and a last user, and password changes.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;

import msh.zr.web.config.PersistenceConfig;
import msh.zr.web.entity.AppUserEntity;
import msh.zr.web.repository.AppUserRepository;
import msh.zr.web.security.SecurityConfig;
import msh.zr.web.views.accesscontrol.AppUserItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The Access Control paths, against a SQLite database built by the shared migrations (so the entity, its 0/1
 * flag and the repository's derived queries are checked against the real schema).
 */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import({PersistenceConfig.class, AppUserService.class, AppUserServiceTest.Encoder.class})
class AppUserServiceTest {

    // Static so that the static @DynamicPropertySource method can read it while the context is
    // being built.
    @TempDir
    static Path installDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("msh.zr.install.dir", installDir::toString);
        // The password that ensureDefaultAdmin gives the admin it creates, checked by a hash match
        // at the end of the first test.
        registry.add("msh.zr.default-admin.password", () -> "first-start-secret");
    }

    // Registered through @Import, so the same singleton encoder is injected into the service and
    // into this test for its matches checks.
    static class Encoder {
        @Bean
        PasswordEncoder passwordEncoder() {
            return new SecurityConfig().passwordEncoder();
        }
    }

    @Autowired
    private AppUserService service;

    @Autowired
    private AppUserRepository repository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Test
    void defaultAdminIsCreatedOnlyWhenThereAreNoUsers() {
        service.ensureDefaultAdmin();
        // The second call finds a user already present and adds nothing, so exactly one user
        // remains.
        service.ensureDefaultAdmin();

        assertThat(service.getUsers()).singleElement().satisfies(user -> {
            assertThat(user.getUsername()).isEqualTo("admin");
            assertThat(user.getRole()).isEqualTo(AppUserService.ROLE_ADMIN);
            assertThat(user.isEnabled()).isTrue();
        });
        assertThat(passwordEncoder.matches("first-start-secret",
                repository.findByUsername("admin").orElseThrow().getPasswordHash())).isTrue();
    }

    @Test
    void addedUsersAreListedByNameWithTheirRole() {
        // The name is stored trimmed and the role upper-cased, as the listing below shows: " zoe "
        // becomes zoe, and user becomes USER.
        service.addUser(" zoe ", "pw", "user", true);
        service.addUser("adam", "pw", AppUserService.ROLE_ADMIN, false);

        // Users are listed sorted by username, so adam comes before zoe even though zoe was added
        // first.
        assertThat(service.getUsers()).extracting(AppUserItem::getUsername, AppUserItem::getRole, AppUserItem::isEnabled)
                .containsExactly(
                        org.assertj.core.groups.Tuple.tuple("adam", "ADMIN", false),
                        org.assertj.core.groups.Tuple.tuple("zoe", "USER", true));
        assertThat(service.usernameExists("zoe")).isTrue();
    }

    @Test
    void theLastEnabledAdminCannotBeDisabledDemotedOrRemoved() {
        service.addUser("admin", "pw", AppUserService.ROLE_ADMIN, true);
        service.addUser("alice", "pw", AppUserService.ROLE_USER, true);
        // A disabled admin does not count as another administrator.
        service.addUser("old-admin", "pw", AppUserService.ROLE_ADMIN, false);
        // With old-admin disabled, admin is the only enabled administrator, so every change below
        // must be refused.
        String adminId = id("admin");

        assertThatThrownBy(() -> service.updateEnabled(adminId, false))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("Cannot disable the last enabled administrator.");
        // updateUser applies the same guard as updateEnabled when the enabled flag turns false and
        // the role stays ADMIN.
        assertThatThrownBy(() -> service.updateUser(adminId, AppUserService.ROLE_ADMIN, false, null))
                .hasMessage("Cannot disable the last enabled administrator.");
        assertThatThrownBy(() -> service.updateUser(adminId, AppUserService.ROLE_USER, true, null))
                .hasMessage("Cannot change the role of the last enabled administrator.");
        assertThatThrownBy(() -> service.removeUser(adminId))
                .hasMessage("Cannot remove the last enabled administrator.");

        // The refused calls left the stored row as it was, still enabled and still ADMIN.
        AppUserEntity admin = repository.findById(adminId).orElseThrow();
        assertThat(admin.isEnabled()).isTrue();
        assertThat(admin.getRole()).isEqualTo(AppUserService.ROLE_ADMIN);
    }

    @Test
    void withAnotherEnabledAdminAnAdminCanBeDisabledAndRemoved() {
        service.addUser("admin", "pw", AppUserService.ROLE_ADMIN, true);
        service.addUser("second", "pw", AppUserService.ROLE_ADMIN, true);

        // Allowed because second is another enabled administrator. Removing the now disabled admin
        // is allowed too.
        service.updateEnabled(id("admin"), false);
        assertThat(repository.findById(id("admin")).orElseThrow().isEnabled()).isFalse();

        service.removeUser(id("admin"));
        assertThat(service.getUsers()).extracting(AppUserItem::getUsername).containsExactly("second");
    }

    @Test
    void theLastUserCannotBeRemoved() {
        service.addUser("alice", "pw", AppUserService.ROLE_USER, true);

        // alice is a USER, not an admin, so this refusal comes from the last-user rule rather than
        // the admin rule.
        assertThatThrownBy(() -> service.removeUser(id("alice")))
                .hasMessage("Cannot remove the last remaining user.");
    }

    @Test
    void editingChangesRoleEnabledAndOptionallyThePassword() {
        service.addUser("admin", "pw", AppUserService.ROLE_ADMIN, true);
        service.addUser("alice", "old", AppUserService.ROLE_USER, true);

        // A password of only spaces counts as no new password: the old hash stays, while the role
        // and the enabled flag change.
        service.updateUser(id("alice"), AppUserService.ROLE_ADMIN, false, "  ");
        AppUserEntity alice = repository.findById(id("alice")).orElseThrow();
        assertThat(alice.getRole()).isEqualTo(AppUserService.ROLE_ADMIN);
        assertThat(alice.isEnabled()).isFalse();
        assertThat(passwordEncoder.matches("old", alice.getPasswordHash())).isTrue();

        // A non-blank password replaces the hash. Demoting alice is allowed because admin is still
        // an enabled administrator.
        service.updateUser(id("alice"), AppUserService.ROLE_USER, true, "new");
        assertThat(passwordEncoder.matches("new", repository.findById(id("alice")).orElseThrow().getPasswordHash()))
                .isTrue();
    }

    @Test
    void ownPasswordChangesOnlyWithTheCurrentOne() {
        service.addUser("admin", "admin", AppUserService.ROLE_ADMIN, true);

        // A wrong current password returns false, and the old password still works in the next
        // call; the right one returns true and stores the new hash.
        assertThat(service.changeOwnPassword("admin", "wrong", "next")).isFalse();
        assertThat(service.changeOwnPassword("admin", "admin", "next")).isTrue();
        assertThat(passwordEncoder.matches("next", repository.findByUsername("admin").orElseThrow().getPasswordHash()))
                .isTrue();
    }

    private String id(String username) {
        // Finds the generated id by name; a missing user throws and fails the test.
        return repository.findByUsername(username).orElseThrow().getId();
    }

}
