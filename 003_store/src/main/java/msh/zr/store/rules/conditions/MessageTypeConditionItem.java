package msh.zr.store.rules.conditions;

import java.util.Objects;

import msh.app.lib.MessageType;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Condition on the kind of a message: new, reply or forward.
 */
public record MessageTypeConditionItem(MessageType messageType) implements PolicyRuleConditionData {

    /**
     * Display text of a message type. Static, so the web can use it as an item label generator.
     */
    public static String label(MessageType messageType) {
        if (Objects.isNull(messageType)) {
            return "";
        }
        return switch (messageType) {
            case NEW -> "New message";
            case REPLY -> "Reply";
            case FORWARD -> "Forward";
        };
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new MessageTypeReqDesc(messageType);
    }

}
