package msh.app.lib.protector;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.protector.dto.ThresholdEntry;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.iface.IContext;

/**
 * Flood protection: sliding-window counters by id, loaded from the storage once and saved on each counted event.
 */
public class ThresholdProtector {

    private final ThresholdStorage storage;
    private final Map<String, ThresholdEntry> entries = new LinkedHashMap<>();

    public ThresholdProtector(IContext context, ThresholdStorage storage) {
        this.storage = storage;
        storage.load().forEach(entry -> entries.put(entry.getId(), entry));
    }

    /** {@code <ruleId>:<sender in lower case>}. */
    public static String key(String ruleId, String sender) {
        return ruleId + ":" + Objects.requireNonNullElse(sender, "").toLowerCase(Locale.ROOT);
    }

    /**
     * Counts one event unless the id had {@code max} within the last {@code interval} x {@code per}; true when it may
     * happen. Disabled or {@code max <= 0} counts nothing; an interval below 1 counts as 1.
     */
    public synchronized boolean tryAcquire(String id, MessageCountProtectionReqDesc protection) {
        if (Objects.isNull(protection) || !protection.isEnabled() || protection.getMax() <= 0) {
            return true;
        }
        IntervalUnitType unit = Objects.requireNonNullElse(protection.getPer(), IntervalUnitType.DAY);
        long now = System.currentTimeMillis();
        long since = now - unit.getDuration().toMillis() * Math.max(1, protection.getInterval());
        ArrayDeque<Long> values = new ArrayDeque<>();
        ThresholdEntry entry = entries.get(id);
        if (Objects.nonNull(entry) && Objects.nonNull(entry.getValues())) {
            entry.getValues().stream().filter(value -> value > since).forEach(values::add);
        }
        if (values.size() >= protection.getMax()) {
            return false;
        }
        values.addLast(now);
        entries.put(id, ThresholdEntry.builder().id(id).count(protection.getMax()).intervalUnitType(unit)
                .values(values).build());
        ThresholdEntries all = new ThresholdEntries();
        all.addAll(entries.values());
        storage.save(all);
        return true;
    }

}
