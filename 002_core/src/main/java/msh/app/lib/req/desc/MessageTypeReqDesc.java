package msh.app.lib.req.desc;

import msh.app.lib.Message;
import msh.app.lib.MessageType;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Met when the message is new, a reply or a forward, as {@code messageType} says.
 */
public record MessageTypeReqDesc(MessageType messageType) implements IReqDesc {

    @Override
    public boolean matches(Message message) throws Exception {
        return message.getMessageType() == messageType;
    }

}
