package msh.app.lib.protector.dto;

import java.util.ArrayDeque;

import lombok.Builder;
import lombok.Getter;

import msh.lib.base.IntervalUnitType;

/**
 * One sliding-window counter: the epoch-millisecond times of the counted events, oldest first.
 */
@Getter
@Builder
public class ThresholdEntry {

    private final String id;
    private final int count;
    private final IntervalUnitType intervalUnitType;
    private final ArrayDeque<Long> values;

}
