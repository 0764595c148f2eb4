/*
 * Stores and reads back the Rules Tester's messages as JSON rows in one table. addFirst serialises
 * a message with Jackson and saves it under a random UUID, stamped by the shared counter in last.
 * list reads every row by that stamp, descending, and parses each payload back. remove deletes one
 * row by id and removeAll deletes every row.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import msh.app.lib.rulestester.TestMessage;
import msh.zr.web.entity.TestMessageEntity;
import msh.zr.web.repository.TestMessageRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Rules Tester's messages, newest first, kept in {@code test_messages} as JSON.
 */
@Service
@RequiredArgsConstructor
public class TestMessageStore {

    private final TestMessageRepository repository;
    private final ObjectMapper objectMapper;
    // Strictly increasing: a test and its autoreply may come in one millisecond.
    private final AtomicLong last = new AtomicLong();

    public record Stored(String id, TestMessage message) {}

    /** Stores the message as the newest one. */
    @Transactional
    @SneakyThrows
    public void addFirst(TestMessage message) {
        // The stamp is the larger of the previous stamp plus one and the clock: two saves at clock
        // 1000 get 1000 and 1001. After a restart the counter starts at zero, so the clock wins.
        repository.save(new TestMessageEntity(UUID.randomUUID().toString(),
                last.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())),
                objectMapper.writeValueAsString(message)));
    }

    @Transactional(readOnly = true)
    public List<Stored> list() {
        // Each payload goes through toMessage, so one row that fails to parse makes the whole list
        // call throw.
        return repository.findAllByOrderByCreatedAtDesc().stream().map(e -> new Stored(e.getId(), toMessage(e))).toList();
    }

    public void remove(String id) {
        repository.deleteById(id);
    }

    public void removeAll() {
        // Deletes every row in one bulk query instead of one delete per entity.
        repository.deleteAllInBatch();
    }

    @SneakyThrows
    private TestMessage toMessage(TestMessageEntity entity) {
        return objectMapper.readValue(entity.getPayload(), TestMessage.class);
    }

}
