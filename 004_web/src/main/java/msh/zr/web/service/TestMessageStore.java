package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;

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

    /** Stores the message as the newest one. */
    @Transactional
    @SneakyThrows
    public void addFirst(TestMessage message) {
        repository.save(new TestMessageEntity(UUID.randomUUID().toString(), System.currentTimeMillis(),
                objectMapper.writeValueAsString(message)));
    }

    @Transactional(readOnly = true)
    public List<TestMessage> list() {
        return repository.findAllByOrderByCreatedAtDesc().stream().map(this::toMessage).toList();
    }

    @SneakyThrows
    private TestMessage toMessage(TestMessageEntity entity) {
        return objectMapper.readValue(entity.getPayload(), TestMessage.class);
    }

}
