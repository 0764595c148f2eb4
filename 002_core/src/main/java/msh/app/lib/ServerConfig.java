package msh.app.lib;

import lombok.Builder;
import lombok.Getter;

/**
 * Server settings: the SMTP relay for generated messages and the diagnostic logging settings.
 */
@Getter
@Builder
public class ServerConfig {

    private final String smtpHost;
    private final int smtpPort;
    private final DiagnosticLogsConfig diagnosticLogsConfig;

}
