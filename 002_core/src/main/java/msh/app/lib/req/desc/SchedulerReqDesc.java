package msh.app.lib.req.desc;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

/**
 * When a rule is on: always, or within one of its custom entries in its time zone.
 */
@Getter
@Builder
public class SchedulerReqDesc {

    private final boolean alwaysOn;
    private final List<TimeRangeReqDesc> customEntries;
    private final String timeZone;

    /**
     * An unknown time zone counts as this machine's.
     */
    public boolean isOn(Instant now) {
        if (alwaysOn) {
            return true;
        }
        ZoneId zone;
        try {
            zone = Objects.isNull(timeZone) ? ZoneId.systemDefault() : ZoneId.of(timeZone);
        } catch (DateTimeException e) {
            zone = ZoneId.systemDefault();
        }
        ZonedDateTime local = now.atZone(zone);
        return Objects.nonNull(customEntries) && customEntries.stream().anyMatch(entry -> entry.isOn(local));
    }

}
