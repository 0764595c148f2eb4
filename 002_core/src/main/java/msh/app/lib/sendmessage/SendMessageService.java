package msh.app.lib.sendmessage;

import jakarta.mail.internet.MimeMessage;

import msh.app.lib.ServerConfig;

/**
 * Sends messages the rules create (autoreplies, new and forwarded messages) to the recipients in their headers.
 */
public interface SendMessageService {

    void send(MimeMessage message) throws Exception;

    /**
     * Sends with the server config's SMTP relay as the fallback where the service has none of its own; services that
     * need no relay ignore it.
     */
    default void send(MimeMessage message, ServerConfig serverConfig) throws Exception {
        send(message);
    }

}
