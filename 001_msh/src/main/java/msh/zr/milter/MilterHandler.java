/*
 * Collects one message per milter transaction and answers it at end of message. envfrom clears
 * state and records the sender; envrcpt, header and body accumulate recipients, raw headers and
 * body bytes; eom rebuilds the raw message, parses it with Jakarta Mail and runs the rule engine
 * on it. A blocked message gets a custom 550 5.7.1 reply. Otherwise only the differences in
 * recipients, headers and body are sent back through the end-of-message actions. Every outcome,
 * including an exception, goes through record, and the fields hold one message at a time, so they
 * are cleared after eom, abort and close.
 */
package msh.zr.milter;

import com.sendmail.jilter.JilterEOMActions;
import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterStatus;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.Message;
import msh.app.lib.MimeCopies;
import msh.app.lib.RulesEngine;
import msh.app.lib.ServerConfig;
import msh.app.lib.license.iface.ILicenseProvider;
import msh.app.lib.log.MessageLogEntry;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.milter.iface.IMilterStats;
import msh.lib.base.iface.IContext;

/**
 * One Postfix milter connection: runs the rule engine on each message, answers a reject or the changes, and logs it;
 * a failure lets the message pass unchanged.
 */
@Slf4j
public class MilterHandler implements JilterHandler {

    /**
     * The blank line that ends the header block; changeContent looks for its first occurrence in
     * the serialized processed message to split headers from body.
     */
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    private final IContext context;

    private String sender;
    private final List<String> recipients = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Set in envfrom; record uses it as the log timestamp and subtracts it from the current time
     * for the duration in milliseconds.
     */
    private long startMillis;

    public MilterHandler(IContext context) {
        this.context = context;
    }

    @Override
    public int getRequiredModifications() {
        // Each action eom sends (addheader, chgheader, replacebody, addrcpt, delrcpt) needs its
        // flag declared here during negotiation.
        return SMFIF_ADDHDRS | SMFIF_CHGHDRS | SMFIF_CHGBODY | SMFIF_ADDRCPT | SMFIF_DELRCPT;
    }

    @Override
    public JilterStatus envfrom(String[] args, Properties macros) {
        // Clearing here means a message whose transaction never reached eom or abort leaves
        // nothing behind for the next one on the connection.
        reset();
        startMillis = System.currentTimeMillis();
        sender = address(args[0]);
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus envrcpt(String[] args, Properties macros) {
        // Kept exactly as received, brackets included, because changeRecipients must name a
        // deleted recipient in this same form.
        recipients.add(args[0]);
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus header(String name, String value) {
        // The value stays raw, folding breaks included; rawMessage turns those breaks into CRLF,
        // and grouped unfolds them for comparison.
        headers.add(new String[]{name, value});
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus body(ByteBuffer chunk) {
        // Only the bytes between position and limit are copied; chunks are appended in arrival
        // order.
        byte[] bytes = new byte[chunk.remaining()];
        chunk.get(bytes);
        body.writeBytes(bytes);
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus eom(JilterEOMActions actions, Properties macros) {
        // Built before the try so that record can log the original bytes even when parsing or the
        // rules fail.
        byte[] original = rawMessage();
        IPostfixMilterSettings settings = null;
        Message message = null;
        String status;
        // Only a block changes this, so an exception leaves CONTINUE and the message passes
        // unchanged.
        JilterStatus result = JilterStatus.SMFIS_CONTINUE;
        String error = "";
        try {
            MimeMessage mime = new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(original));
            message = new Message(mime, internetAddress(sender),
                    recipients.stream().map(MilterHandler::address).map(MilterHandler::internetAddress).toList());
            settings = context.getAs(IPostfixMilterSettingsProvider.class).get();
            new RulesEngine(context, settings, context.getAs(ILicenseProvider.class).getLicense()).proceed(message);
            if (message.isBlocked()) {
                status = MessageLogEntry.STATUS_BLOCKED;
                result = JilterStatus.makeCustomStatus("550", "5.7.1", message.getBlockReason());
            } else {
                boolean changed = changeRecipients(actions, message);
                // The content diff runs only when the engine put a different MimeMessage object in
                // place of the parsed one; the && skips serializing a message that was not
                // replaced.
                changed |= message.getMimeMessage() != mime && changeContent(actions, message.getMimeMessage());
                status = changed ? MessageLogEntry.STATUS_CHANGED : MessageLogEntry.STATUS_PASSED;
            }
        } catch (Exception e) {
            // Macro "i" carries the queue id that Postfix sends with its macros.
            log.error("Message {} not processed: {}", macros.getProperty("i"), e.getMessage(), e);
            status = MessageLogEntry.STATUS_ERROR;
            error = "Error: " + e + "\n";
        }
        record(macros.getProperty("i", ""), status, message, settings, original, error);
        // Cleared after the reply is prepared, so the next message on this connection starts
        // empty.
        reset();
        return result;
    }

    @Override
    public JilterStatus abort() {
        reset();
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public void close() {
        reset();
    }

    private void reset() {
        sender = null;
        recipients.clear();
        headers.clear();
        body.reset();
    }

    /** Deletes removed recipients as Postfix named them, adds the new ones. */
    private boolean changeRecipients(JilterEOMActions actions, Message message) throws IOException {
        // Addresses are compared in lower case on both sides, so a change only in letter case is
        // neither a deletion nor an addition.
        Set<String> after = message.getRecipients().stream()
                .map(a -> a.getAddress().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        Set<String> before = recipients.stream()
                .map(r -> address(r).toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        boolean changed = false;
        for (String recipient : recipients) {
            if (!after.contains(address(recipient).toLowerCase(Locale.ROOT))) {
                actions.delrcpt(recipient);
                changed = true;
            }
        }
        for (InternetAddress added : message.getRecipients()) {
            // add returns false for an address that was already there or was added earlier in this
            // loop, so a duplicate produces a single addrcpt.
            if (before.add(added.getAddress().toLowerCase(Locale.ROOT))) {
                actions.addrcpt("<" + added.getAddress() + ">");
                changed = true;
            }
        }
        return changed;
    }

    /** Header changes by name and occurrence (deletions from the last down), and the body when it differs. */
    private boolean changeContent(JilterEOMActions actions, MimeMessage processed) throws Exception {
        byte[] bytes = MimeCopies.bytes(processed);
        int split = indexOf(bytes, HEADER_END);
        // The header slice runs to the end of the first CRLF of the separator. For "A:
        // b\r\n\r\nx", split is 4, so the slice is the 6 bytes "A: b\r\n" and the body starts at
        // 8.
        InternetHeaders newHeaders = new InternetHeaders(new ByteArrayInputStream(bytes, 0, split + 2), true);
        byte[] newBody = Arrays.copyOfRange(bytes, split + HEADER_END.length, bytes.length);

        Map<String, List<String>> before = grouped(headers);
        Map<String, List<String>> after = grouped(Collections.list(newHeaders.getAllHeaders()).stream()
                .map(h -> new String[]{h.getName(), h.getValue()}).toList());
        boolean changed = false;
        for (Map.Entry<String, List<String>> entry : after.entrySet()) {
            List<String> old = before.getOrDefault(entry.getKey(), List.of());
            List<String> now = entry.getValue();
            String name = now.get(0);
            // Index 0 holds the name, so values start at 1, which is also the occurrence number
            // chgheader takes. With two old Received values and three new ones, the third is
            // added.
            for (int i = 1; i < now.size(); i++) {
                if (i >= old.size()) {
                    actions.addheader(name, now.get(i));
                    changed = true;
                } else if (!old.get(i).equals(now.get(i))) {
                    actions.chgheader(name, i, now.get(i));
                    changed = true;
                }
            }
        }
        for (Map.Entry<String, List<String>> entry : before.entrySet()) {
            List<String> old = entry.getValue();
            // An absent name defaults to a one-element list, which means no values are kept. With
            // old ["Received", v1, v2, v3] and one value kept, occurrences 3 and then 2 are
            // cleared, with an empty value meaning delete.
            int kept = after.getOrDefault(entry.getKey(), List.of("")).size();
            // Working down from the last occurrence keeps the lower occurrence numbers pointing at
            // the same headers while deleting.
            for (int i = old.size() - 1; i >= kept; i--) {
                actions.chgheader(old.get(0), i, "");
                changed = true;
            }
        }
        // The body is compared byte for byte with what Postfix sent and is replaced whole when it
        // differs.
        if (!Arrays.equals(newBody, body.toByteArray())) {
            actions.replacebody(ByteBuffer.wrap(newBody));
            changed = true;
        }
        return changed;
    }

    /**
     * Header values by lower-case name; each list starts with the name as written, then the unfolded values in
     * order, so value {@code n} is at index {@code n}, the index Postfix counts from.
     */
    private static Map<String, List<String>> grouped(List<String[]> list) {
        // A LinkedHashMap keeps names in order of first appearance, so added headers follow header
        // order; index 0 keeps the first spelling of the name.
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String[] header : list) {
            map.computeIfAbsent(header[0].toLowerCase(Locale.ROOT), k -> new ArrayList<>(List.of(header[0])))
                    .add(header[1].replaceAll("\r?\n", "").strip());
        }
        return map;
    }

    private void record(String queueId, String status, Message message, IPostfixMilterSettings settings,
                        byte[] original, String error) {
        // Stats are optional; the three flags come from the status string, and passed counts as
        // none of them.
        Optional.ofNullable(context.getAs(IMilterStats.class)).ifPresent(stats -> stats.messageProcessed(
                MessageLogEntry.STATUS_CHANGED.equals(status), MessageLogEntry.STATUS_BLOCKED.equals(status),
                MessageLogEntry.STATUS_ERROR.equals(status)));
        IMessageLogger logger = context.getAs(IMessageLogger.class);
        if (Objects.isNull(logger)) {
            return;
        }
        // This raw received Subject is the fallback when no Message was built; otherwise the
        // processed message's decoded subject replaces it.
        String subject = headers.stream().filter(h -> h[0].equalsIgnoreCase("Subject")).map(h -> h[1].strip())
                .findFirst().orElse("");
        byte[] after = original;
        try {
            subject = Objects.isNull(message) ? subject : Objects.requireNonNullElse(message.getMimeMessage().getSubject(), "");
            // after stays the original bytes for a passed message and when parsing failed;
            // otherwise it is the processed message, serialized.
            if (Objects.nonNull(message) && !MessageLogEntry.STATUS_PASSED.equals(status)) {
                after = MimeCopies.bytes(message.getMimeMessage());
            }
        } catch (Exception e) {
            // A failure here only loses the processed copy or subject; the entry is still logged
            // with the fallbacks.
            log.warn("Cannot read the processed message: {}", e.getMessage());
        }
        String trace = (Objects.isNull(message) ? "" : message.getTrace()) + error;
        // The duration is cast to int; a null sender is logged as "", and recipients are logged
        // without brackets, joined by ", ". The diagnostic config is null when settings were never
        // loaded.
        logger.log(new MessageLogEntry(startMillis, "Message", UUID.randomUUID().toString(), queueId,
                (int) (System.currentTimeMillis() - startMillis), status, Objects.requireNonNullElse(sender, ""),
                recipients.stream().map(MilterHandler::address).collect(Collectors.joining(", ")), subject, trace,
                original, after), Optional.ofNullable(settings).map(IPostfixMilterSettings::getServerConfig)
                .map(ServerConfig::getDiagnosticLogsConfig).orElse(null));
    }

    private byte[] rawMessage() {
        StringBuilder text = new StringBuilder();
        for (String[] header : headers) {
            // Folding breaks become CRLF, and a space is added after the colon unless the value
            // already starts with whitespace, so "Subject"/"Test" gives "Subject: Test\r\n".
            String value = header[1].replaceAll("\r?\n", "\r\n");
            text.append(header[0]).append(':').append(value.startsWith(" ") || value.startsWith("\t") ? "" : " ")
                    .append(value).append("\r\n");
        }
        text.append("\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-8, so a non-ASCII header value such as the test's umlaut subject keeps its
        // characters.
        out.writeBytes(text.toString().getBytes(StandardCharsets.UTF_8));
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        // Naive byte search: a mismatch at j moves to the next start i through the label.
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        // Without a match it returns bytes.length - 2.
        return bytes.length - 2;
    }

    private static String address(String arg) {
        String value = Objects.requireNonNullElse(arg, "").strip();
        // Strips one surrounding pair of angle brackets after trimming; null gives "".
        return value.startsWith("<") && value.endsWith(">") ? value.substring(1, value.length() - 1) : value;
    }

    /** Null for a bounce's empty sender; the address is taken unchecked. */
    private static InternetAddress internetAddress(String address) {
        if (Objects.isNull(address) || address.isBlank()) {
            return null;
        }
        InternetAddress internetAddress = new InternetAddress();
        internetAddress.setAddress(address);
        return internetAddress;
    }

}
