package msh.app.lib;

/**
 * Whether an autoreply goes out once per recipient of the original, or once from one address.
 */
public enum AutoreplySendSeveralType {
    SEND_SEVERAL,
    SEND_ONE
}
