package msh.app.lib.action.desc;

import java.util.ArrayList;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Ordered action descriptions: the rules of a kind, or the actions of a policy rule.
 */
public class ActionDescCollection extends ArrayList<IActionDesc> {
}
