package msh.app.lib.variables;

import jakarta.mail.MessagingException;

import msh.app.lib.Message;
import msh.app.lib.variables.iface.IVariable;

/**
 * The {@code subject} variable: the message's decoded Subject header, empty when there is none.
 */
public class MessageSubjectVar implements IVariable {

    @Override
    public String getName() {
        return "subject";
    }

    @Override
    public String getValue(Message message) {
        try {
            return message.getMimeMessage() == null ? "" : message.getMimeMessage().getSubject();
        } catch (MessagingException e) {
            return "";
        }
    }

}
