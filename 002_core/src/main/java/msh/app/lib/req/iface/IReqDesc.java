package msh.app.lib.req.iface;

import msh.app.lib.Message;

/**
 * A requirement a message is tested against: a condition or an exception of a rule.
 */
public interface IReqDesc {

    boolean matches(Message message) throws Exception;

}
