package msh.app.lib.req.desc;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Met when the message's attachment count compares with {@code count} as {@code compareType} says.
 */
public record AttachmentsCountReqDesc(int count, ComparisonType compareType) implements IReqDesc {
}
