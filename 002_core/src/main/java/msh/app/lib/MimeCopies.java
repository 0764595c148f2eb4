package msh.app.lib;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

/**
 * Copies of MIME messages for actions that rewrite them: a copy keeps the original's Message-ID when it is saved.
 */
public final class MimeCopies {

    private MimeCopies() {}

    public static MimeMessage copy(MimeMessage original) throws MessagingException {
        return new MimeMessage(original) {
            @Override
            protected void updateMessageID() throws MessagingException {
                if (getHeader("Message-ID") == null) {
                    super.updateMessageID();
                }
            }
        };
    }

}
