package msh.app.lib.req.desc;

import java.util.List;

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

}
