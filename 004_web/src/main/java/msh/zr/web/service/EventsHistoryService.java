/*
 * Backs the message event history: lists events newest first, searches them by text, builds one
 * event's detail with its trace and message bodies, and deletes all history. Entities are mapped
 * to view items, with the event time formatted in the server's default zone. Trace text is kept in
 * a separate repository keyed by event id, and bodies are read from MessageBodyStore through
 * reference strings stored on the event.
 */
package msh.zr.web.service;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.MessageEventEntity;
import msh.zr.web.entity.MessageEventTraceEntity;
import msh.zr.web.repository.MessageEventRepository;
import msh.zr.web.repository.MessageEventTraceRepository;
import msh.zr.web.views.events.MessageEventDetail;
import msh.zr.web.views.events.MessageEventItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EventsHistoryService {

    /**
     * Second precision with no zone in the output, so the zone used by formatTime is not shown to
     * the user.
     */
    private static final DateTimeFormatter EVENT_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final MessageEventRepository      repository;
    private final MessageEventTraceRepository traceRepository;
    private final MessageBodyStore            bodyStore;

    public List<MessageEventItem> getEvents() {
        return repository.findAllByOrderByEventTimeDesc().stream()
                .map(this::toItem)
                .collect(Collectors.toList());
    }

    /** Searches by msh id, queue id, sender or subject (case-insensitive); a blank filter returns all events. */
    public List<MessageEventItem> search(String filter) {
        if (filter == null || filter.isBlank()) {
            return getEvents();
        }
        // The trimmed term is matched as a substring of any of the four fields, and results are
        // ordered newest first like getEvents.
        String term = filter.trim();
        return repository
                .findByMshIdContainingIgnoreCaseOrQueueIdContainingIgnoreCaseOrSenderContainingIgnoreCaseOrSubjectContainingIgnoreCaseOrderByEventTimeDesc(
                        term, term, term, term)
                .stream()
                .map(this::toItem)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Optional<MessageEventDetail> findDetail(Long id) {
        return repository.findById(id).map(this::toDetail);
    }

    /** Deletes every event together with its stored trace. */
    @Transactional
    public void clearAll() {
        // Traces are deleted before events. deleteAllInBatch issues a bulk delete without loading
        // the entities, so no per-entity lifecycle callbacks run.
        traceRepository.deleteAllInBatch();
        repository.deleteAllInBatch();
    }

    private MessageEventDetail toDetail(MessageEventEntity event) {
        // An event with no trace row gets an empty trace string instead of null.
        String trace = traceRepository.findById(event.getId())
                .map(MessageEventTraceEntity::getTraceText)
                .orElse("");
        java.util.Optional<String> bodyBefore = bodyStore.read(event.getBodyBeforeRef());
        java.util.Optional<String> bodyAfter  = bodyStore.read(event.getBodyAfterRef());
        // Each flag is true only when the event has a body reference but the store returned
        // nothing, which separates an unreadable body from an event that never had one.
        return new MessageEventDetail(
                toItem(event), trace,
                bodyBefore.orElse(null), bodyBefore.isEmpty() && hasRef(event.getBodyBeforeRef()),
                bodyAfter.orElse(null),  bodyAfter.isEmpty()  && hasRef(event.getBodyAfterRef()));
    }

    /**
     * A null or blank reference means no body was stored.
     */
    private boolean hasRef(String ref) { return ref != null && !ref.isBlank(); }

    private MessageEventItem toItem(MessageEventEntity e) {
        return new MessageEventItem(
                e.getId(),
                formatTime(e.getEventTime()),
                e.getType(),
                e.getMshId(),
                e.getQueueId(),
                e.getProcessTimeMs(),
                e.getStatus(),
                e.getSender(),
                e.getRecipients(),
                e.getSubject());
    }

    /**
     * Uses the JVM's default zone, so the same epoch value shows different wall-clock times on
     * servers in different zones.
     */
    private String formatTime(long epochMillis) {
        return EVENT_TIME.format(
                Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
