/*
 * Sends a message over SMTP through a session built on each call from a copy of the JVM system
 * properties. The host and port come from the server config only where those properties are blank.
 * The one-argument send passes no config, so it relies on the system properties alone.
 */
package msh.app.lib.sendmessage;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import msh.app.lib.ServerConfig;

/**
 * Sends messages over SMTP with jakarta.mail, configured by the {@code mail.smtp.*} system properties (host, port,
 * timeouts). Where {@code mail.smtp.host} or {@code mail.smtp.port} is unset, the server config's SMTP host and port
 * are used.
 */
public class SmtpSendMessageService implements SendMessageService {

    @Override
    public void send(MimeMessage message) throws Exception {
        send(message, null);
    }

    @Override
    public void send(MimeMessage message, ServerConfig serverConfig) throws Exception {
        Session session = Session.getInstance(properties(serverConfig));
        // saveChanges brings headers such as Message-ID and the content types up to date before
        // sending.
        message.saveChanges();
        try (Transport transport = session.getTransport("smtp")) {
            transport.connect();
            // Delivers to every To, Cc and Bcc header address; try-with-resources closes the
            // connection even when sending fails.
            transport.sendMessage(message, message.getAllRecipients());
        }
    }

    private static Properties properties(ServerConfig serverConfig) {
        Properties properties = new Properties();
        // A copy, so the fallback values never change the JVM-wide properties.
        properties.putAll(System.getProperties());
        if (Objects.nonNull(serverConfig)) {
            if (StringUtils.isBlank(properties.getProperty("mail.smtp.host"))
                    && StringUtils.isNotBlank(serverConfig.getSmtpHost())) {
                properties.setProperty("mail.smtp.host", serverConfig.getSmtpHost());
            }
            // A config port of 0 or less counts as unset.
            if (StringUtils.isBlank(properties.getProperty("mail.smtp.port")) && serverConfig.getSmtpPort() > 0) {
                properties.setProperty("mail.smtp.port", String.valueOf(serverConfig.getSmtpPort()));
            }
        }
        return properties;
    }

}
