package msh.app.lib;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The message being processed: its MIME content with the envelope sender and recipients. Actions that rewrite the
 * content put the new MIME message in place with {@link #replaceMimeMessage}.
 */
@Getter
public class Message {

    private MimeMessage mimeMessage;
    private final InternetAddress sender;
    /** Mutable: actions may add or remove envelope recipients. */
    private final List<InternetAddress> recipients;

    public Message(MimeMessage mimeMessage, InternetAddress sender, List<InternetAddress> recipients) {
        this.mimeMessage = mimeMessage;
        this.sender = sender;
        this.recipients = recipients == null ? new ArrayList<>() : new ArrayList<>(recipients);
    }

    public void replaceMimeMessage(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
    }

}
