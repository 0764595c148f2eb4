package msh.app.lib.req.desc;

import msh.app.lib.ComparisonType;
import msh.app.lib.Message;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Met when the message size compares with {@code value} {@code sizeUnit} as {@code compareType} says.
 */
public record MessageSizeReqDesc(long value, SizeUnit sizeUnit, ComparisonType compareType) implements IReqDesc {

    @Override
    public boolean matches(Message message) throws Exception {
        return compareType.compare(message.getSize(), sizeUnit.toBytes(value));
    }

}
