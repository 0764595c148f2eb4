package msh.zr.store.rules.conditions;

import msh.app.lib.req.iface.IReqDesc;

/**
 * A condition's payload, read from JSON.
 */
public interface PolicyRuleConditionData {

    IReqDesc toMilterDesc();

}
