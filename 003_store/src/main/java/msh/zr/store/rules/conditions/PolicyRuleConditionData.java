package msh.zr.store.rules.conditions;

import msh.app.lib.req.iface.IReqDesc;

/**
 * Interface implemented by all Jackson-deserializable condition-data records used in rules.
 */
public interface PolicyRuleConditionData {

    /**
     * Converts this record to the corresponding milter-API requirement descriptor.
     *
     * @return the {@link IReqDesc} for this condition
     */
    IReqDesc toMilterDesc();

}
