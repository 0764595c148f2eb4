package msh.app.lib.log.iface;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.log.MessageLogEntry;

/**
 * Records processed messages for the event history, as the diagnostic logging settings say: nothing when diagnostics
 * are off; only errors when asked; only senders or subjects that contain the filter texts; the message bodies only
 * when dumps are on; events older than {@code logsOld} days removed. A null config records everything but bodies.
 */
public interface IMessageLogger {

    void log(MessageLogEntry entry, DiagnosticLogsConfig config);

}
