package msh.app.lib.log;

/**
 * One processed message as the event history shows it: what was done, its trace, and the message before and after
 * processing (either may be null when not kept).
 */
public record MessageLogEntry(long eventTime, String type, String mshId, String queueId, int processTimeMs,
                              String status, String sender, String recipients, String subject, String trace,
                              byte[] bodyBefore, byte[] bodyAfter) {

    public static final String STATUS_PASSED = "Passed";
    public static final String STATUS_CHANGED = "Changed";
    public static final String STATUS_BLOCKED = "Blocked";
    public static final String STATUS_ERROR = "Error";

}
