package msh.app.lib.rulestester;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.ZonedDateTime;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;

/**
 * A Rules Tester message: one composed in the web, the result of running the rules on it, or one the rules sent.
 * Addresses are comma-separated lists; the bodies and headers are decoded text. The web stores it as JSON; the sent
 * date keeps its zone there (written with the zone id, read back without moving it to UTC).
 *
 * @param status        "Sent", "Processed" or "Blocked: reason"
 * @param finalTrace    what the rules did, one step a line
 * @param bcc           recipients in neither To nor Cc
 */
public record TestMessage(String status, String messageId, String finalTrace,
                          @JsonFormat(with = JsonFormat.Feature.WRITE_DATES_WITH_ZONE_ID,
                                  without = JsonFormat.Feature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                          ZonedDateTime sentDate,
                          String from, String to, String cc, String bcc, String subject, String html, String text,
                          MimeHeaderCollection headerCollection, AttachmentCollection attachmentsCollection) {
}
