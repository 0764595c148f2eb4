package msh.zr.web.service;

import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.protector.ThresholdStorage;
import msh.app.lib.protector.dto.ThresholdEntries;

import org.springframework.stereotype.Component;

/**
 * The flood-protection counters of test runs. They live in memory only, so test messages never count against the
 * milter's counters in the database, and they last as long as the web admin runs.
 */
@Component
public class RulesTesterThresholdHolder {

    private final ThresholdProtector protector;

    public RulesTesterThresholdHolder(ContextService contextService) {
        this.protector = new ThresholdProtector(contextService.getContext(), new InMemoryThresholdStorage());
    }

    public ThresholdProtector get() {
        return protector;
    }

    private static final class InMemoryThresholdStorage implements ThresholdStorage {

        private ThresholdEntries entries = new ThresholdEntries();

        @Override
        public synchronized void save(ThresholdEntries thresholdEntries) {
            entries = thresholdEntries;
        }

        @Override
        public synchronized ThresholdEntries load() {
            return entries;
        }
    }

}
