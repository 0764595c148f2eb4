/*
 * Keeps application accounts: it lists them as view items, creates them with encoded passwords,
 * changes their role, enabled flag or password, and deletes them. Role and flag updates and
 * removals pass through requireAnotherEnabledAdmin before any field is set, so the last enabled
 * administrator cannot be demoted, disabled or removed, and a refused change leaves the row
 * untouched. ensureDefaultAdmin seeds an admin account from the settings when the user table is
 * empty.
 */
package msh.zr.web.service;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.web.entity.AppUserEntity;
import msh.zr.web.repository.AppUserRepository;
import msh.zr.web.views.accesscontrol.AppUserItem;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD for application users (admins and regular users).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AppUserService {

    /**
     * Stored role values; normaliseRole maps every input onto one of these two.
     */
    public static final String ROLE_ADMIN = "ADMIN";
    public static final String ROLE_USER = "USER";

    private final AppUserRepository repository;
    private final PasswordEncoder passwordEncoder;

    /** The default administrator's first password, the setting msh.zr.default-admin.password. */
    @Value("${msh.zr.default-admin.password}")
    private String defaultAdminPassword;

    public List<AppUserItem> getUsers() {
        return repository.findAllByOrderByUsernameAsc().stream()
                .map(this::toItem).collect(Collectors.toList());
    }

    public boolean usernameExists(String username) {
        return repository.existsByUsername(username);
    }

    @Transactional
    public void addUser(String username, String rawPassword, String role, boolean enabled) {
        // The username is trimmed and the id is a fresh random UUID; only the encoder's hash of
        // the password is stored.
        AppUserEntity entity = new AppUserEntity(UUID.randomUUID().toString(), username.trim(),
                passwordEncoder.encode(rawPassword), normaliseRole(role), enabled);
        repository.save(entity);
    }

    /** Updates role / enabled flag and optionally the password (when {@code rawPasswordOrNull} is non-blank). */
    @Transactional
    public void updateUser(String id, String role, boolean enabled, String rawPasswordOrNull) {
        repository.findById(id).ifPresent(entity -> {
            String newRole = normaliseRole(role);
            // Demoting the sole enabled admin to USER reports a role change, while keeping ADMIN
            // with enabled false reports a disable.
            requireAnotherEnabledAdmin(entity, ROLE_ADMIN.equals(newRole) && enabled,
                    ROLE_ADMIN.equals(newRole) ? "Cannot disable the last enabled administrator."
                            : "Cannot change the role of the last enabled administrator.");
            entity.setRole(newRole);
            entity.setEnabled(enabled);
            // A null or blank value keeps the existing hash.
            if (Objects.nonNull(rawPasswordOrNull) && !rawPasswordOrNull.isBlank()) {
                entity.setPasswordHash(passwordEncoder.encode(rawPasswordOrNull));
            }
            repository.save(entity);
        });
    }

    @Transactional
    public void updateEnabled(String id, boolean enabled) {
        repository.findById(id).ifPresent(entity -> {
            // Only the flag changes, so an admin stays an enabled admin exactly when enabled is
            // true.
            requireAnotherEnabledAdmin(entity, ROLE_ADMIN.equals(entity.getRole()) && enabled,
                    "Cannot disable the last enabled administrator.");
            entity.setEnabled(enabled);
            repository.save(entity);
        });
    }

    /** Changes a user's own password - succeeds only when {@code currentPassword} matches. */
    @Transactional
    public boolean changeOwnPassword(String username, String currentPassword, String newPassword) {
        // False covers both an unknown username and a wrong current password.
        return repository.findByUsername(username)
                .map(entity -> {
                    if (!passwordEncoder.matches(currentPassword, entity.getPasswordHash())) {
                        return false;
                    }
                    entity.setPasswordHash(passwordEncoder.encode(newPassword));
                    repository.save(entity);
                    return true;
                })
                .orElse(false);
    }

    @Transactional
    public void removeUser(String id) {
        // Counts every account, admin or not, so this method never deletes the single remaining
        // row, even when it is a regular user.
        if (repository.count() <= 1L) {
            throw new IllegalStateException("Cannot remove the last remaining user.");
        }
        // False marks the removed account as not staying an admin, so deleting the sole enabled
        // admin throws before deleteById runs.
        repository.findById(id).ifPresent(entity ->
                requireAnotherEnabledAdmin(entity, false, "Cannot remove the last enabled administrator."));
        repository.deleteById(id);
    }

    /**
     * Throws only if the entity is now an enabled ADMIN, won't be one afterwards, and no other
     * enabled ADMIN row exists. Example: with admins A enabled and B disabled, disabling A counts
     * zero others and throws, while disabling B passes.
     */
    private void requireAnotherEnabledAdmin(AppUserEntity entity, boolean staysEnabledAdmin, String message) {
        boolean isEnabledAdmin = ROLE_ADMIN.equals(entity.getRole()) && entity.isEnabled();
        if (isEnabledAdmin && !staysEnabledAdmin
                && repository.countByRoleAndEnabledTrueAndIdNot(ROLE_ADMIN, entity.getId()) == 0L) {
            throw new IllegalStateException(message);
        }
    }

    /** Creates a default admin when no application users exist yet. */
    @Transactional
    public void ensureDefaultAdmin() {
        if (repository.count() == 0L) {
            // Runs only on an empty user table. The password comes from the settings, hence the warning.
            addUser("admin", defaultAdminPassword, ROLE_ADMIN, true);
            log.warn("No application users found - created default administrator 'admin' with the password of "
                    + "msh.zr.default-admin.password. "
                    + "Change this password immediately on the Access Control page.");
        }
    }

    /**
     * Only a case-insensitive USER gives USER; anything else, including null or "viewer", becomes
     * ADMIN.
     */
    private String normaliseRole(String role) {
        return ROLE_USER.equalsIgnoreCase(role) ? ROLE_USER : ROLE_ADMIN;
    }

    /**
     * The view item leaves out the password hash.
     */
    private AppUserItem toItem(AppUserEntity e) {
        return new AppUserItem(e.getId(), e.getUsername(), e.getRole(), e.isEnabled());
    }
}
