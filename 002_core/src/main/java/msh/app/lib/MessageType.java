package msh.app.lib;

/**
 * Kind of message: a new one, a reply, or a forward.
 */
public enum MessageType {
    NEW,
    REPLY,
    FORWARD
}
