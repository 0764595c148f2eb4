package msh.zr.store;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;

/**
 * Runs the {@code zr} Flyway migrations found under {@link #MIGRATIONS_LOCATION} against a DataSource.
 */
@Slf4j
@UtilityClass
public class ZrMigrations {

    public static final String MIGRATIONS_LOCATION = "classpath:db/migration/zr";

    public static void migrate(DataSource dataSource) {
        log.info("Applying zr schema migrations from {}", MIGRATIONS_LOCATION);
        // Flyway applies only pending migrations, in version order. A schema that is already
        // current runs none, and a failing migration throws out of migrate().
        MigrateResult result = Flyway.configure()
                .dataSource(dataSource)
                .locations(MIGRATIONS_LOCATION)
                .load()
                .migrate();
        log.info("Schema is at version {} ({} migration(s) applied)", result.targetSchemaVersion, result.migrationsExecuted);
    }
}
