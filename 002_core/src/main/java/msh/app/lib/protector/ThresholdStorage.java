/*
 * Loads and saves the whole set of threshold counters in one call.
 */
package msh.app.lib.protector;

import msh.app.lib.protector.dto.ThresholdEntries;

/**
 * Persists the threshold counters.
 */
public interface ThresholdStorage {

    void save(ThresholdEntries thresholdEntries);

    ThresholdEntries load();

}
