package msh.app.lib.log.iface;

import msh.app.lib.log.MessageLogEntry;

/**
 * Records processed messages for the event history.
 */
public interface IMessageLogger {

    void log(MessageLogEntry entry);

}
