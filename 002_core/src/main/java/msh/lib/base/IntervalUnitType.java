package msh.lib.base;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Unit of a threshold or protection interval, stored in the database by its constant name.
 */
@Getter
@AllArgsConstructor
public enum IntervalUnitType {

    MINUTE(Duration.ofMinutes(1)),
    HOUR(Duration.ofHours(1)),
    DAY(Duration.ofDays(1));

    private final Duration duration;

}
