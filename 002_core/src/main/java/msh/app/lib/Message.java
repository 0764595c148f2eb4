package msh.app.lib;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * The message being processed: its MIME content, envelope sender and recipients, trace and block reason.
 */
@Getter
public class Message {

    private static final Pattern FORWARD_SUBJECT = Pattern.compile("^\\s*(fwd?|fw)\\s*:", Pattern.CASE_INSENSITIVE);
    private static final Pattern REPLY_SUBJECT = Pattern.compile("^\\s*re\\s*:", Pattern.CASE_INSENSITIVE);

    private MimeMessage mimeMessage;
    private final InternetAddress sender;
    /** Mutable: actions may add or remove envelope recipients. */
    private final List<InternetAddress> recipients;
    private final StringBuilder trace = new StringBuilder();
    /** Set when a rule blocks the message; null while it may pass. */
    private String blockReason;

    public Message(MimeMessage mimeMessage, InternetAddress sender, List<InternetAddress> recipients) {
        this.mimeMessage = mimeMessage;
        this.sender = sender;
        this.recipients = recipients == null ? new ArrayList<>() : new ArrayList<>(recipients);
    }

    public void replaceMimeMessage(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
    }

    public void trace(String line) {
        trace.append(line).append('\n');
    }

    public String getTrace() {
        return trace.toString();
    }

    public void block(String reason) {
        blockReason = Objects.isNull(reason) || reason.isBlank() ? "Message blocked by policy." : reason;
    }

    public boolean isBlocked() {
        return Objects.nonNull(blockReason);
    }

    public int getAttachmentsCount() throws MessagingException, IOException {
        return MimeParts.attachments(mimeMessage).size();
    }

    /** Size of the whole MIME message in bytes. */
    public long getSize() throws MessagingException, IOException {
        long[] count = {0};
        mimeMessage.writeTo(new OutputStream() {
            @Override
            public void write(int b) {
                count[0]++;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                count[0] += len;
            }
        });
        return count[0];
    }

    /** FORWARD by a Fwd:/Fw: subject, REPLY by a Re: subject or In-Reply-To, else NEW. */
    public MessageType getMessageType() throws MessagingException {
        String subject = Objects.requireNonNullElse(mimeMessage.getSubject(), "");
        if (FORWARD_SUBJECT.matcher(subject).find()) {
            return MessageType.FORWARD;
        }
        if (REPLY_SUBJECT.matcher(subject).find() || Objects.nonNull(mimeMessage.getHeader("In-Reply-To"))) {
            return MessageType.REPLY;
        }
        return MessageType.NEW;
    }

}
