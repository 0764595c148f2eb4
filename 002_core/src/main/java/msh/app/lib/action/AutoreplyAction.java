/*
 * proceed first rules out messages that must not be answered, then resolves the template and the
 * context's SendMessageService. It then builds and sends one MimeMessage for each From address
 * chosen by the action. The protection key is built from the rule id and the envelope sender, so
 * every reply of a rule to that sender, whatever its From, counts against the same limit. A
 * failure while building or sending one reply is reported, and the loop goes on with the next.
 */
package msh.app.lib.action;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.Message;
import msh.app.lib.MilterFile;
import msh.app.lib.MimeHeader;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;
import msh.app.lib.variables.userattributes.UserAttributeVariablesBuilder;
import msh.lib.base.iface.IContext;

/**
 * Sends an autoresponder rule's reply to the envelope sender, once per recipient or once, each counted by the
 * context's {@link ThresholdProtector}; bounces, automatic and bulk messages get none.
 */
public class AutoreplyAction extends ActionBase<AutoreplyMessageActionDesc> {

    /**
     * Precedence values that mark list or bulk mail; compared after trimming and lower-casing.
     */
    private static final Set<String> BULK_PRECEDENCE = Set.of("bulk", "junk", "list");

    private final Message message;
    private final IPostfixMilterSettings settings;
    private final String ruleId;

    public AutoreplyAction(IContext context, Message message, IPostfixMilterSettings settings, String ruleId) {
        super(context);
        this.message = message;
        this.settings = settings;
        this.ruleId = ruleId;
    }

    /** True when at least one reply was sent. */
    @Override
    public boolean proceed(AutoreplyMessageActionDesc action) {
        try {
            // The checks run in this order, so a bounce is reported as such even when the template
            // is also missing.
            String reason = noReplyReason();
            if (Objects.nonNull(reason)) {
                info(reason);
                return false;
            }
            Optional<Template> template = settings.getTemplatesDescCollection().findById(action.getTemplateId());
            if (template.isEmpty()) {
                info("Template does not exist.");
                return false;
            }
            SendMessageService sender = getContext().getAs(SendMessageService.class);
            if (Objects.isNull(sender)) {
                info("No message sender.");
                return false;
            }
            // Without a protector in the context, no limit applies.
            ThresholdProtector protector = getContext().getAs(ThresholdProtector.class);
            String key = ThresholdProtector.key(ruleId, message.getSender().getAddress());
            boolean sent = false;
            for (InternetAddress from : senders(action)) {
                // One permit is taken per reply, so a rule replying once per recipient to a
                // message with three recipients uses three.
                if (Objects.nonNull(protector) && !protector.tryAcquire(key, action.getProtection())) {
                    info("Protection limit reached for " + message.getSender().getAddress() + ".");
                    continue;
                }
                try {
                    sender.send(reply(action, template.get(), from), settings.getServerConfig());
                    sent = true;
                } catch (Exception e) {
                    // A failing reply does not stop the others; sent stays true if any other reply
                    // succeeded.
                    exception(e);
                }
            }
            return sent;
        } catch (Exception e) {
            // Failures outside the per-reply send, such as a From address that does not parse
            // while building the list, give false.
            exception(e);
            return false;
        }
    }

    /** Why the message must not get an automatic reply, or null when it may. */
    private String noReplyReason() throws MessagingException {
        // A null or blank envelope sender is how a bounce arrives, and a reply to it would have no
        // target.
        if (Objects.isNull(message.getSender()) || StringUtils.isBlank(message.getSender().getAddress())) {
            return "No sender (bounce).";
        }
        MimeMessage original = message.getMimeMessage();
        // With a null delimiter, only the first Auto-Submitted header is read. "no" and "no;
        // comment" allow a reply; any other value, such as "auto-replied", prevents one.
        String autoSubmitted = original.getHeader("Auto-Submitted", null);
        if (Objects.nonNull(autoSubmitted)
                && !StringUtils.substringBefore(autoSubmitted, ";").trim().equalsIgnoreCase("no")) {
            return "Automatic message (Auto-Submitted: " + autoSubmitted + ").";
        }
        String precedence = original.getHeader("Precedence", null);
        // Only exact values count after trimming: "Bulk" matches, "bulk-mail" does not.
        if (Objects.nonNull(precedence) && BULK_PRECEDENCE.contains(precedence.trim().toLowerCase(Locale.ROOT))) {
            return "Bulk message (Precedence: " + precedence + ").";
        }
        return null;
    }

    /** The From address of each reply. */
    private List<InternetAddress> senders(AutoreplyMessageActionDesc action) throws MessagingException {
        // A fixed From is used only when the action chooses the given address and that address is
        // not blank; it is parsed strictly.
        InternetAddress given = action.getAutoreplySenderIsFrom() == AutoreplySenderIsFromType.SENDER_IS_EMAIL_ADDRESS
                && StringUtils.isNotBlank(action.getAutoreplySenderFromEmailAddress())
                ? new InternetAddress(action.getAutoreplySenderFromEmailAddress().trim(), true) : null;
        List<InternetAddress> recipients = message.getRecipients();
        List<InternetAddress> senders = new ArrayList<>();
        // For a single reply, the fixed From comes first, then the send-one address, then the
        // first envelope recipient. With none of these the list is empty and nothing is sent.
        if (action.getAutoreplySendSeveral() == AutoreplySendSeveralType.SEND_ONE) {
            if (Objects.nonNull(given)) {
                senders.add(given);
            } else if (StringUtils.isNotBlank(action.getAutoreplySendOneEmailAddress())) {
                senders.add(new InternetAddress(action.getAutoreplySendOneEmailAddress().trim(), true));
            } else if (!recipients.isEmpty()) {
                senders.add(recipients.getFirst());
            }
        } else {
            // Otherwise there is one reply per envelope recipient, each from that recipient,
            // unless a fixed From is set, in which case all replies share it.
            recipients.forEach(recipient -> senders.add(Objects.requireNonNullElse(given, recipient)));
        }
        return senders;
    }

    private MimeMessage reply(AutoreplyMessageActionDesc action, Template template, InternetAddress from)
            throws MessagingException, UnsupportedEncodingException {
        MimeMessage original = message.getMimeMessage();
        MimeMessage reply = new MimeMessage(Session.getInstance(new Properties()));
        // Configured headers are added first, so the From, To, Subject, Date and Auto-Submitted
        // values set below replace any of the same name.
        if (Objects.nonNull(action.getHeaders())) {
            for (MimeHeader header : action.getHeaders()) {
                if (StringUtils.isNotBlank(header.getName())) {
                    reply.addHeader(header.getName(), MimeHeader.encode(header.getName(), header.getValue()));
                }
            }
        }
        reply.setFrom(from);
        // The reply always goes to the envelope sender, not to the From or Reply-To of the
        // original.
        reply.setRecipient(jakarta.mail.Message.RecipientType.TO, message.getSender());
        reply.setSubject(subject(action, Objects.requireNonNullElse(original.getSubject(), "")), "UTF-8");
        reply.setSentDate(new Date());
        // Marks the reply as automatic, so the check in noReplyReason stops this engine from
        // answering it in turn.
        reply.setHeader("Auto-Submitted", "auto-replied");
        String messageId = original.getHeader("Message-ID", null);
        if (StringUtils.isNotBlank(messageId)) {
            // Several References headers are joined with spaces. References "<a> <b>" and
            // Message-ID "<c>" give "<a> <b> <c>"; with no References, the Message-ID stands
            // alone.
            String references = original.getHeader("References", " ");
            reply.setHeader("In-Reply-To", messageId);
            reply.setHeader("References", StringUtils.isBlank(references) ? messageId : references + " " + messageId);
        }

        MimeBodyPart body = new MimeBodyPart();
        // Any format other than HTML, including null, produces a plain-text body.
        if (action.getFormat() == ContentFormatType.HTML) {
            template.setText(body, body(template, true, from), "UTF-8", "html");
        } else {
            body.setText(body(template, false, from), "UTF-8", "plain");
        }
        // The body is always wrapped in multipart/mixed, even when there are no attachments.
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(body);
        if (Objects.nonNull(action.getAttachments())) {
            for (MilterFile file : action.getAttachments()) {
                Optional<StoredAttachment> stored = settings.getAttachmentsDescCollection().findById(file.attachmentId());
                // A stored attachment that no longer exists is reported and left out; the reply is
                // still sent.
                if (stored.isEmpty()) {
                    info("Stored attachment " + file.attachmentId() + " does not exist.");
                    continue;
                }
                mixed.addBodyPart(attachment(file, stored.get()));
            }
        }
        // The original is attached as it is when the reply is built, including changes made by
        // earlier policy rules.
        if (action.getOriginalMessageAttach() == OriginalMessageAttachType.ATTACH_ORIGINAL) {
            MimeBodyPart part = new MimeBodyPart();
            part.setContent(original, "message/rfc822");
            part.setDisposition(Part.ATTACHMENT);
            mixed.addBodyPart(part);
        }
        reply.setContent(mixed);
        // Writes the headers that follow from the content, such as Content-Type and Message-ID,
        // before sending.
        reply.saveChanges();
        return reply;
    }

    private String subject(AutoreplyMessageActionDesc action, String original) {
        // A missing choice keeps the original subject. Prepending "Re: " to "Hello" gives "Re:
        // Hello"; a null prepend or fixed text counts as empty.
        AutoreplySubjectUseType use = Objects.requireNonNullElse(action.getSubjectUseType(),
                AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT);
        return switch (use) {
            case USE_ORIGINAL_SUBJECT -> original;
            case PREPEND_TO_ORIGINAL_SUBJECT -> Objects.requireNonNullElse(action.getSubjectPrepend(), "") + original;
            case USE_THIS_SUBJECT -> Objects.requireNonNullElse(action.getSubjectThis(), "");
        };
    }

    /** The engine's variables, with the directory attributes of the replying user (the reply's From). */
    private String body(Template template, boolean html, InternetAddress from) {
        VariablesParser parser = VariablesParser.forMessage(getContext(), message);
        // The first directory user whose email equals the From address, ignoring case, adds its
        // attributes. Without a directory service or a match, only the message variables are used.
        Optional.ofNullable(getContext().getAs(DirectoryServiceCacheQueryService.class))
                .flatMap(directory -> directory.getUsersAttributesList().stream()
                        .filter(user -> from.getAddress().equalsIgnoreCase(user.email())).findFirst())
                .ifPresent(user -> parser.add(UserAttributeVariablesBuilder.from(user)));
        return parser.parse(template.bodyAs(html), html);
    }

    private static MimeBodyPart attachment(MilterFile file, StoredAttachment stored) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        String contentType = StringUtils.defaultIfBlank(stored.getContentType(), "application/octet-stream");
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(stored.getContent(), contentType)));
        // The action's file name is used unless it is blank, then the stored one; the content type
        // defaults to application/octet-stream.
        part.setFileName(StringUtils.defaultIfBlank(file.fileName(), stored.getFileName()));
        part.setDisposition(Part.ATTACHMENT);
        return part;
    }

}
