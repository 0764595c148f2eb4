package msh.zr.web.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrPaths;
import msh.zr.store.StoreObjectMapper;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The database the milter uses (the install directory's {@code msh-zr.db}, or {@code msh.zr.db.path}), its schema
 * applied by the shared migrations before JPA opens it, and the Jackson 2 mapper the stored JSON is written with.
 */
@Slf4j
@Configuration(proxyBeanMethods = false)
public class PersistenceConfig {

    /**
     * The migrations run here, inside the bean method, so the entity manager factory, which depends on this bean,
     * only ever sees the migrated schema.
     */
    @Bean
    public DataSource dataSource(@Value("${msh.zr.install.dir}") String installDir,
                                 @Value("${msh.zr.db.path:}") String configuredDbPath) throws IOException {
        Path databasePath = ZrPaths.databasePath(installDir, configuredDbPath).toAbsolutePath();
        log.info("Using zr database at {}", databasePath);
        // SQLite creates a missing database file, but not its directory.
        Files.createDirectories(databasePath.getParent());
        DataSource dataSource = ZrDataSourceFactory.create(databasePath);
        ZrMigrations.migrate(dataSource);
        return dataSource;
    }

    /** The same mapper the milter reads the condition, action and licence JSON with. */
    @Bean
    public ObjectMapper objectMapper() {
        return StoreObjectMapper.create();
    }

}
