/*
 * Tests the SQLite threshold storage behind ThresholdProtector on a migrated temp database. Counts
 * must survive a new protector and storage, and ThresholdOrphansRemover must keep only the entries
 * whose rule id is still among the autoresponder rules in the settings.
 */
package msh.zr.store;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.protector.ThresholdOrphansRemover;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.protector.dto.ThresholdEntry;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.lib.base.ContextAdapter;
import msh.lib.base.IntervalUnitType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteThresholdStorageTest {

    /**
     * An enabled protection whose limit the tests reach after a single successful acquire.
     */
    private static final MessageCountProtectionReqDesc ONE_PER_DAY =
            new MessageCountProtectionReqDesc(true, 1, 1, IntervalUnitType.DAY);

    @TempDir
    Path dir;

    private DataSource dataSource;
    /**
     * Shared by both tests; the orphans test registers the settings provider in it.
     */
    private final ContextAdapter context = new ContextAdapter();

    @BeforeEach
    void migrate() {
        dataSource = ZrDataSourceFactory.create(dir.resolve("msh-zr.db"));
        ZrMigrations.migrate(dataSource);
    }

    @Test
    void protectorKeepsTheCountAcrossARestart() {
        // The key is built from a mixed-case address. The later attempt with the lower-case
        // address is refused, so the stored count matches regardless of case.
        String alice = ThresholdProtector.key("r1", "Alice@example.org");
        assertTrue(new ThresholdProtector(context, new SqliteThresholdStorage(dataSource)).tryAcquire(alice, ONE_PER_DAY));

        // A fresh protector over a fresh storage object, so only what the database holds can carry
        // the count over.
        ThresholdProtector restarted = new ThresholdProtector(context, new SqliteThresholdStorage(dataSource));

        assertFalse(restarted.tryAcquire(ThresholdProtector.key("r1", "alice@example.org"), ONE_PER_DAY));
        assertTrue(restarted.tryAcquire(ThresholdProtector.key("r1", "bob@example.org"), ONE_PER_DAY));
    }

    @Test
    void orphansRemoverDropsEntriesOfDeletedRules() {
        ThresholdProtector protector = new ThresholdProtector(context, new SqliteThresholdStorage(dataSource));
        protector.tryAcquire(ThresholdProtector.key("r1", "alice@example.org"), ONE_PER_DAY);
        // r12 begins with r1, so keeping only the r1 entry shows that rule ids are compared whole,
        // not by prefix.
        protector.tryAcquire(ThresholdProtector.key("r12", "bob@example.org"), ONE_PER_DAY);
        AutoresponderRule kept = new AutoresponderRule("Kept");
        kept.setId("r1");
        PostfixMilterSettings settings = new PostfixMilterSettings();
        settings.setAutoresponderRules(new AutoresponderRules());
        settings.getAutoresponderRules().getActions().add(kept);
        context.put(IPostfixMilterSettingsProvider.class, (IPostfixMilterSettingsProvider) () -> settings);

        // Entries are loaded through a new storage object. removeOrphans returns the entries it
        // keeps, with ids of the form rule:address.
        List<String> ids = new ThresholdOrphansRemover(context).removeOrphans(new SqliteThresholdStorage(dataSource).load())
                .stream().map(ThresholdEntry::getId).toList();

        assertEquals(List.of("r1:alice@example.org"), ids);
    }

}
