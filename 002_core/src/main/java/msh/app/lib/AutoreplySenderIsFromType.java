package msh.app.lib;

/**
 * Sender of an autoreply: the original message's recipient, or a given address.
 */
public enum AutoreplySenderIsFromType {
    SENDER_IS_MESSAGE_RECIPIENT,
    SENDER_IS_EMAIL_ADDRESS
}
