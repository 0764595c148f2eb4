package msh.app.lib.rulestester;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.ZonedDateTime;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;

/**
 * A Rules Tester message (composed, processed or sent by the rules), stored as JSON with the sent date's zone kept.
 *
 * @param status "Sent", "Processed" or "Blocked: reason"
 */
public record TestMessage(String status, String messageId, String finalTrace,
                          @JsonFormat(with = JsonFormat.Feature.WRITE_DATES_WITH_ZONE_ID,
                                  without = JsonFormat.Feature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                          ZonedDateTime sentDate,
                          String from, String to, String cc, String bcc, String subject, String html, String text,
                          MimeHeaderCollection headerCollection, AttachmentCollection attachmentsCollection) {
}
