package msh.app.lib;

import lombok.Builder;
import lombok.Getter;

/**
 * Diagnostic logging settings: what is logged about processed messages and for how long it is kept.
 */
@Getter
@Builder
public class DiagnosticLogsConfig {

    private final boolean diagnosticsEnabled;
    /** Days the logs are kept. */
    private final int logsOld;
    private final boolean storeOnlyErrors;
    private final boolean filterBySenderEmail;
    private final String filterSenderEmail;
    private final boolean filterBySubjectWord;
    private final String filterSubjectWord;
    private final boolean dumpMessagesEnabled;

}
