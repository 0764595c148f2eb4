/*
 * Checks that settings written through SettingsService land in the database in the form the store
 * readers parse. Each test edits or builds settings, saves them through the service, then creates
 * a reader directly on the same DataSource and compares what comes back. The class drops the usual
 * rolled-back test transaction, so what the service writes stays visible to the readers. The
 * static temp directory is supplied as the install-dir property before the Spring context starts.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.settings.SignaturePositionPatterns;
import msh.zr.store.ServerConfigReader;
import msh.zr.store.SignaturePositionPatternsReader;
import msh.zr.web.config.PersistenceConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** Settings saves as the milter's readers see them in a migrated database. */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import({PersistenceConfig.class, SettingsService.class})
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class SettingsServiceTest {

    // Static because the static property method below reads it while the context is being built,
    // before any test instance exists.
    @TempDir
    static Path installDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry r) {
        // Passed as a supplier, so the path is read only when the property is resolved, after
        // JUnit has created the directory.
        r.add("msh.zr.install.dir", installDir::toString);
    }

    @Autowired SettingsService service;
    @Autowired DataSource dataSource;

    @Test
    void serverAndDiagnostics() {
        var server = service.serverConfig();
        server.setSmtpHost("smtp.host");
        server.setSmtpPort(2525);
        service.save(server);
        var logging = service.diagnosticLogging();
        logging.setLogsOld(7);
        logging.setFilterBySubjectWord(true);
        logging.setFilterSubjectWord("invoice");
        service.save(logging);

        // A fresh reader on the shared DataSource, not the service, so the check covers the stored
        // rows.
        var read = new ServerConfigReader(dataSource).read();
        // Host and port are joined into one string, so a mismatch shows both values at once.
        assertThat(read.getSmtpHost() + ":" + read.getSmtpPort()).isEqualTo("smtp.host:2525");
        // The logging options were saved by a separate call but are read back as part of the
        // server config.
        var logs = read.getDiagnosticLogsConfig();
        assertThat(logs.getLogsOld() + " " + logs.isFilterBySubjectWord() + " " + logs.getFilterSubjectWord())
                .isEqualTo("7 true invoice");
    }

    @Test
    void signaturePositionsAndABadOne() {
        // Text patterns keep the order given rather than being sorted: ^b$ before ^a$ must read
        // back the same way.
        service.save(new SignaturePositionPatterns(List.of("^b$", "^a$"), List.of("<hr")));
        // An HTML pattern that does not compile makes the whole save fail with the regex
        // compiler's message; the reads below then still show ^b$, ^a$ and <hr, not ^c$.
        assertThatThrownBy(() -> service.save(
                new SignaturePositionPatterns(List.of("^c$"), List.of("(unclosed"))))
                .hasMessageContaining("Unclosed group");

        var read = new SignaturePositionPatternsReader(dataSource).read();
        assertThat(read.getText()).containsExactly("^b$", "^a$");
        assertThat(read.getHtml()).containsExactly("<hr");
    }

}
