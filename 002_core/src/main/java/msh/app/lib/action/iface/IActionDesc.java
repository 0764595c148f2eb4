package msh.app.lib.action.iface;

/**
 * Description of an action the rule engine runs on a message.
 */
public interface IActionDesc {
}
