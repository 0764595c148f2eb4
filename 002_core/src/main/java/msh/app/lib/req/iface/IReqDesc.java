package msh.app.lib.req.iface;

/**
 * A requirement a message is tested against: a condition or an exception of a rule.
 */
public interface IReqDesc {
}
