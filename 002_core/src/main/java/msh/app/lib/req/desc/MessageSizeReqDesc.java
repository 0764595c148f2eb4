package msh.app.lib.req.desc;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Met when the message size compares with {@code value} {@code sizeUnit} as {@code compareType} says.
 */
public record MessageSizeReqDesc(long value, SizeUnit sizeUnit, ComparisonType compareType) implements IReqDesc {
}
