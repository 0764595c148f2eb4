package msh.app.lib.protector.dto;

import java.util.ArrayList;

/**
 * All threshold counters.
 */
public class ThresholdEntries extends ArrayList<ThresholdEntry> {
}
