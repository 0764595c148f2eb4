package msh.app.lib.req.desc;

import msh.app.lib.ComparisonType;
import msh.app.lib.Message;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Met when the message's attachment count compares with {@code count} as {@code compareType} says.
 */
public record AttachmentsCountReqDesc(int count, ComparisonType compareType) implements IReqDesc {

    @Override
    public boolean matches(Message message) throws Exception {
        return compareType.compare(message.getAttachmentsCount(), count);
    }

}
