package msh.app.lib.variables;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import msh.app.lib.Message;
import msh.app.lib.variables.iface.IVariable;
import msh.lib.base.iface.IContext;

/**
 * Variables of the message envelope and headers: {@code sender_email}, {@code recipients} (comma-separated
 * addresses) and {@code message_date} (the Date header as yyyy-MM-dd in this machine's zone). The message date is
 * not named {@code date}, which {@link MiscVar} uses for today's date.
 */
public class MessageVar implements IVariable {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public MessageVar(IContext context) {
    }

    @Override
    public String getName() {
        return "message";
    }

    @Override
    public String getValue(Message message) {
        return "";
    }

    @Override
    public List<IVariable> expand() {
        return List.of(
                IVariable.of("sender_email", m -> m.getSender() == null ? "" : m.getSender().getAddress()),
                IVariable.of("recipients", m -> m.getRecipients().stream()
                        .filter(Objects::nonNull)
                        .map(InternetAddress::getAddress)
                        .collect(Collectors.joining(", "))),
                IVariable.of("message_date", MessageVar::sentDate));
    }

    private static String sentDate(Message message) {
        try {
            Date date = message.getMimeMessage() == null ? null : message.getMimeMessage().getSentDate();
            return date == null ? "" : DATE.format(date.toInstant().atZone(ZoneId.systemDefault()));
        } catch (MessagingException e) {
            return "";
        }
    }

}
