package msh.app.lib.timezone;

import java.time.ZoneId;

/**
 * Time zone helpers.
 */
public final class TimeZonesService {

    private TimeZonesService() {}

    /** The zone id of this machine. */
    public static String getDefaultTimeZone() {
        return ZoneId.systemDefault().getId();
    }

}
