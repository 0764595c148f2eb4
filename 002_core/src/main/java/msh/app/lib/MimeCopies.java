package msh.app.lib;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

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

    /** The message as written and read back, as a receiver sees it. */
    public static MimeMessage reparse(MimeMessage mime) throws MessagingException, IOException {
        return new MimeMessage(mime.getSession(), new ByteArrayInputStream(bytes(mime)));
    }

    public static byte[] bytes(MimeMessage mime) throws MessagingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mime.writeTo(out);
        return out.toByteArray();
    }

}
