/*
 * Filters threshold counters against the current autoresponder rules, keeping only those whose id
 * begins with an existing rule id and a colon. Settings are read from the context on each call, so
 * a deleted rule's counters go on the next call.
 */
package msh.app.lib.protector;

import java.util.List;
import java.util.Objects;

import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.RuleBase;
import msh.lib.base.iface.IContext;

/**
 * Drops the threshold counters of autoresponder rules that no longer exist (counter ids are
 * {@code <ruleId>:<sender>}, see {@link ThresholdProtector#key}). Without settings every counter is kept.
 */
public class ThresholdOrphansRemover {

    private final IContext context;

    public ThresholdOrphansRemover(IContext context) {
        this.context = context;
    }

    public ThresholdEntries removeOrphans(ThresholdEntries entries) {
        IPostfixMilterSettingsProvider provider = context.getAs(IPostfixMilterSettingsProvider.class);
        IPostfixMilterSettings settings = Objects.isNull(provider) ? null : provider.get();
        if (Objects.isNull(settings) || Objects.isNull(settings.getAutoresponderRules())) {
            // The same collection is returned, not a copy, when there are no settings or no
            // autoresponder rules.
            return entries;
        }
        // Each action is cast to RuleBase; a rule without an id adds no prefix.
        List<String> prefixes = settings.getAutoresponderRules().getActions().stream()
                .map(rule -> ((RuleBase) rule).getId())
                .filter(Objects::nonNull)
                .map(id -> id + ":")
                .toList();
        ThresholdEntries kept = new ThresholdEntries();
        entries.stream()
                .filter(entry -> Objects.nonNull(entry.getId()) && prefixes.stream().anyMatch(entry.getId()::startsWith))
                .forEach(kept::add);
        return kept;
    }

}
