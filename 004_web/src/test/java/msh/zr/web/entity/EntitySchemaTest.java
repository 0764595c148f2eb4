/*
 * A JPA slice test on the application's own database under a temporary install dir; Replace.NONE
 * keeps the configured data source instead of an embedded one. One test runs findAll on each
 * injected repository, and the other reads back the seeded default rows of two settings tables.
 */
package msh.zr.web.entity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import java.nio.file.Path;
import java.util.List;

import msh.zr.web.config.PersistenceConfig;
import msh.zr.web.repository.DiagnosticLoggingSettingsRepository;
import msh.zr.web.repository.ServerConfigRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Every entity selects cleanly from the schema the shared migrations build: a table or column name that differs
 * from V1__init.sql fails here, not in a screen.
 */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import(PersistenceConfig.class)
class EntitySchemaTest {

    @TempDir
    static Path installDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("msh.zr.install.dir", installDir::toString);
    }

    @Autowired
    private List<JpaRepository<?, ?>> repositories;

    @Autowired
    private ServerConfigRepository serverConfigRepository;

    @Autowired
    private DiagnosticLoggingSettingsRepository diagnosticLoggingSettingsRepository;

    @Test
    void everyRepositoryReadsItsTable() {
        // The lower bound makes the test fail when fewer repositories are injected, instead of
        // passing on an empty list.
        assertThat(repositories).hasSizeGreaterThanOrEqualTo(30);
        repositories.forEach(repository ->
                assertThatCode(repository::findAll).as(repository.toString()).doesNotThrowAnyException());
    }

    @Test
    void seededRowsReadBackWithTheirFlags() {
        assertThat(serverConfigRepository.findById("default"))
                .contains(new ServerConfigEntity("default", "localhost", 25));
        assertThat(diagnosticLoggingSettingsRepository.findById("default")).hasValueSatisfying(settings -> {
            assertThat(settings.isDiagnosticsEnabled()).isTrue();
            assertThat(settings.isStoreOnlyErrors()).isFalse();
            // The seeded diagnostics row has diagnostics on, all results stored and a logsOld
            // value of 30.
            assertThat(settings.getLogsOld()).isEqualTo(30);
        });
    }

}
