package msh.zr.web.service;

import java.util.Hashtable;
import java.util.Objects;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.web.entity.DirectoryServiceSettingsEntity;
import msh.zr.web.repository.DirectoryServiceSettingsRepository;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes the singleton directory service configuration.
 *
 * <p>
 * Uses its own {@link DirectoryServiceSettingsRepository} and entity, and opens its own
 * {@link InitialDirContext} for the connection test.
 * </p>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class DirectoryServiceService {

    private final DirectoryServiceSettingsRepository repository;

    /**
     * Returns the persisted directory service settings, or an empty default if none have been saved yet.
     *
     * @return the current settings as a {@link DirectoryServiceItem}, never null
     */
    @Transactional(readOnly = true)
    public DirectoryServiceItem getSettings() {
        // The configuration is a single row under the fixed id "default". When no row exists the
        // caller gets defaults instead of null.
        return repository.findById("default")
                .map(this::toItem)
                .orElseGet(this::defaultItem);
    }

    /**
     * Creates or updates the directory service settings row.
     *
     * @param item the settings to persist
     */
    @Transactional
    public void saveSettings(DirectoryServiceItem item) {
        // Updates the existing "default" row in place, or creates it under the same fixed id, so
        // repeated saves never add a second row.
        DirectoryServiceSettingsEntity entity = repository.findById("default")
                .orElseGet(() -> {
                    DirectoryServiceSettingsEntity e = new DirectoryServiceSettingsEntity();
                    e.setId("default");
                    return e;
                });
        applyToEntity(item, entity);
        repository.save(entity);
    }

    /**
     * Tests connectivity to the configured directory service by opening and closing an initial context.
     *
     * @param item the settings (possibly unsaved form values) to test
     * @throws Exception if the connection or initial lookup fails
     */
    public void testConnection(DirectoryServiceItem item) throws Exception {
        // Uses the same connection environment as the sync's buildEnv, minus referral following
        // and binary photo handling.
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        String scheme = item.isUseSsl() ? "ldaps" : "ldap";
        env.put(Context.PROVIDER_URL, scheme + "://" + item.getHost() + ":" + item.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, item.getBindDn());
        env.put(Context.SECURITY_CREDENTIALS, item.getPassword());

        InitialDirContext ctx = new InitialDirContext(env);
        try {
            // Reading the empty name forces a real request on the bound connection. Any failure
            // reaches the caller as the thrown exception.
            ctx.getAttributes("");
        } finally {
            // Closing in finally releases the connection even when the lookup throws.
            ctx.close();
        }
    }

    private DirectoryServiceItem defaultItem() {
        DirectoryServiceItem item = new DirectoryServiceItem();
        item.setHost("");
        // 389 is the standard port for plain LDAP, which matches useSsl being off by default.
        item.setPort(389);
        item.setBindDn("");
        item.setPassword("");
        item.setDiscoveryBaseDn("");
        item.setUseSsl(false);
        return item;
    }

    private DirectoryServiceItem toItem(DirectoryServiceSettingsEntity entity) {
        return new DirectoryServiceItem(
                entity.getHost(),
                entity.getPort(),
                entity.getBindDn(),
                entity.getPassword(),
                entity.getDiscoveryBaseDn(),
                entity.isUseSsl()
        );
    }

    private void applyToEntity(DirectoryServiceItem item, DirectoryServiceSettingsEntity entity) {
        // Absent strings are stored as empty, never null.
        entity.setHost(nullToEmpty(item.getHost()));
        // A missing port is stored as 389, the same default defaultItem shows.
        entity.setPort(Objects.isNull(item.getPort()) ? 389 : item.getPort());
        entity.setBindDn(nullToEmpty(item.getBindDn()));
        entity.setPassword(nullToEmpty(item.getPassword()));
        entity.setDiscoveryBaseDn(nullToEmpty(item.getDiscoveryBaseDn()));
        entity.setUseSsl(item.isUseSsl());
    }

    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

}
