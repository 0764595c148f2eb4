package msh.zr.store;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;

/**
 * Applies the versioned schema migrations of the application database through Flyway. Migration scripts are loaded
 * from {@link #MIGRATIONS_LOCATION}.
 */
@UtilityClass
@Slf4j
public class ZrMigrations {

    public static final String MIGRATIONS_LOCATION = "classpath:db/migration/zr";

    public void migrate(DataSource dataSource) {
        log.info("Applying zr schema migrations from {}", MIGRATIONS_LOCATION);

        // Flyway applies only versions its history table does not yet record. Failures are not
        // caught here, so a failed migration reaches the caller as an exception.
        MigrateResult result = Flyway.configure()
                .dataSource(dataSource)
                .locations(MIGRATIONS_LOCATION)
                .load()
                .migrate();

        // The applied count is 0 when the schema was already up to date.
        log.info("Schema is at version {} ({} migration(s) applied)", result.targetSchemaVersion, result.migrationsExecuted);
    }

}
