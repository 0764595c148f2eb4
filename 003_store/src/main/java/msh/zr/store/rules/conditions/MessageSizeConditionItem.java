package msh.zr.store.rules.conditions;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.MessageSizeReqDesc;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Condition on the size of a message, {@code value} counted in {@code sizeUnit}.
 */
public record MessageSizeConditionItem(long value, SizeUnit sizeUnit, ComparisonType compareType)
        implements PolicyRuleConditionData {

    @Override
    public IReqDesc toMilterDesc() {
        // A payload without a comparison means "at least", the editor's default.
        return new MessageSizeReqDesc(value, sizeUnit, Objects.isNull(compareType) ? ComparisonType.GE : compareType);
    }

}
