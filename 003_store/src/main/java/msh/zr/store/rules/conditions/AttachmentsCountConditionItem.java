package msh.zr.store.rules.conditions;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.desc.AttachmentsCountReqDesc;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Condition on the number of attachments of a message.
 */
public record AttachmentsCountConditionItem(int count, ComparisonType compareType) implements PolicyRuleConditionData {

    @Override
    public IReqDesc toMilterDesc() {
        // A payload without a comparison means "at least", the editor's default.
        return new AttachmentsCountReqDesc(count, Objects.isNull(compareType) ? ComparisonType.GE : compareType);
    }

}
