/*
 * Maintains a library of uploaded files, each kept as a database row for its metadata plus a file
 * on disk in attachmentsDir named after the row's id. add writes the file and then saves the row,
 * while remove and removeAll delete both. usedByRuleNames walks from add-attachment action
 * payloads to their action rows and then to their rules, to report which rule names reference a
 * given attachment.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import msh.zr.core.ZrPaths;
import msh.zr.store.rules.actions.AttachAddActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.entity.PolicyRuleActionDetailsEntity;
import msh.zr.web.entity.PolicyRuleActionEntity;
import msh.zr.web.entity.PolicyRuleEntity;
import msh.zr.web.entity.StoredAttachmentEntity;
import msh.zr.web.repository.PolicyRuleActionDetailsRepository;
import msh.zr.web.repository.PolicyRuleActionRepository;
import msh.zr.web.repository.PolicyRuleRepository;
import msh.zr.web.repository.StoredAttachmentRepository;
import msh.zr.web.views.attachments.StoredAttachmentItem;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages the attachment library: metadata rows plus the stored file bodies on disk. Also
 * provides the usage check ({@link #usedByRuleNames}) listing the rules that reference an attachment.
 */
@Service
public class AttachmentsService {

    /** Largest attachment that may be stored as a library file. */
    public static final long MAX_ATTACHMENT_SIZE_BYTES = 10L * 1024 * 1024;
    /**
     * Human-readable form of MAX_ATTACHMENT_SIZE_BYTES used in the error text; the two must change
     * together.
     */
    public static final String MAX_ATTACHMENT_SIZE_DISPLAY = "10 MB";

    private final StoredAttachmentRepository repository;
    private final PolicyRuleActionDetailsRepository actionDetailsRepository;
    private final PolicyRuleActionRepository actionRepository;
    private final PolicyRuleRepository ruleRepository;
    private final ObjectMapper objectMapper;
    /**
     * Folder for the file bodies, derived from the install directory setting, which defaults to
     * ".".
     */
    private final Path attachmentsDir;

    public AttachmentsService(StoredAttachmentRepository repository,
            PolicyRuleActionDetailsRepository actionDetailsRepository,
            PolicyRuleActionRepository actionRepository,
            PolicyRuleRepository ruleRepository,
            ObjectMapper objectMapper,
            @Value("${msh.zr.install.dir:.}") String installDir) {
        this.repository = repository;
        this.actionDetailsRepository = actionDetailsRepository;
        this.actionRepository = actionRepository;
        this.ruleRepository = ruleRepository;
        this.objectMapper = objectMapper;
        this.attachmentsDir = ZrPaths.attachmentsDirPath(installDir);
    }

    public List<StoredAttachmentItem> list() {
        return repository.findAllByOrderByNameAsc().stream()
                .map(this::toItem).collect(Collectors.toList());
    }

    public Optional<StoredAttachmentItem> findById(String id) {
        // A null id gives an empty result without a repository call.
        return Optional.ofNullable(id).flatMap(repository::findById).map(this::toItem);
    }

    @Transactional
    @SneakyThrows
    public StoredAttachmentItem add(String fileName, String contentType, byte[] content) {
        // The limit is 10 * 1024 * 1024 = 10485760 bytes; a file of exactly that size passes, and
        // one byte more is rejected.
        if (content.length > MAX_ATTACHMENT_SIZE_BYTES) {
            throw new IllegalArgumentException("The selected file is too big. Maximum attachment size is %s."
                    .formatted(MAX_ATTACHMENT_SIZE_DISPLAY));
        }
        // A null or blank content type falls back to the generic binary type.
        String type = (Objects.isNull(contentType) || contentType.isBlank())
                ? "application/octet-stream" : contentType;
        // The entity id doubles as the file name, keeping the library folder collision-free.
        String id = UUID.randomUUID().toString();
        // The file is written before the row is saved, so a failed write leaves no row pointing at
        // a missing file.
        Files.createDirectories(attachmentsDir);
        Files.write(attachmentsDir.resolve(id), content);

        // The upload name fills both name and fileName; rename later changes only name, so the
        // original file name is kept.
        StoredAttachmentEntity entity = new StoredAttachmentEntity(id, fileName, fileName, type, content.length);
        return toItem(repository.save(entity));
    }

    @Transactional
    public void rename(String id, String newName) {
        // An unknown id is ignored silently.
        repository.findById(id).ifPresent(e -> {
            e.setName(newName);
            repository.save(e);
        });
    }

    @Transactional
    @SneakyThrows
    public void remove(String id) {
        repository.deleteById(id);
        // deleteIfExists tolerates a file that is already gone.
        Files.deleteIfExists(attachmentsDir.resolve(id));
    }

    @Transactional
    public void removeAll() {
        // Ids are read from the rows before deleteAll removes them, and file errors are swallowed
        // so one failing file cannot stop the row deletion.
        repository.findAll().stream().map(StoredAttachmentEntity::getId).forEach(id -> {
            try {
                Files.deleteIfExists(attachmentsDir.resolve(id));
            } catch (Exception ignore) {
            }
        });
        repository.deleteAll();
    }

    /**
     * Names of the rules whose add-attachment actions reference the given stored attachment,
     * distinct and sorted.
     */
    public List<String> usedByRuleNames(String attachmentId) {
        Set<String> actionIds = actionDetailsRepository
                .findAllByType(PolicyRuleActionType.ADD_ATTACHMENT.getValue()).stream()
                .filter(e -> referencesAttachment(e, attachmentId))
                .map(PolicyRuleActionDetailsEntity::getActionId)
                .collect(Collectors.toSet());
        // Returning early skips the two lookups when no payload matches.
        if (actionIds.isEmpty()) {
            return List.of();
        }
        Set<String> ruleIds = ruleIdsOf(actionIds);
        // Several actions can belong to one rule and different rules can share a name, hence
        // distinct before sorting.
        return ruleRepository.findAllById(ruleIds).stream()
                .map(PolicyRuleEntity::getName).distinct().sorted().toList();
    }

    private Set<String> ruleIdsOf(Set<String> actionIds) {
        return actionRepository.findAllById(actionIds).stream()
                .map(PolicyRuleActionEntity::getRuleId).collect(Collectors.toSet());
    }

    // True if the action payload refers to the given stored attachment
    @SneakyThrows
    private boolean referencesAttachment(PolicyRuleActionDetailsEntity entity, String attachmentId) {
        // A cheap substring test skips JSON parsing for payloads that cannot mention the id; a
        // match is not proof, since the id could appear in another field.
        if (Objects.isNull(entity.getPayload()) || !entity.getPayload().contains(attachmentId)) {
            return false;
        }
        // A payload that fails to parse propagates as an exception through SneakyThrows and aborts
        // the whole usage check.
        AttachAddActionItem item = objectMapper.readValue(entity.getPayload(), AttachAddActionItem.class);
        // Only a stored-library attachment with exactly this id counts.
        return item.isStoredAttachment() && item.attachmentId().equals(attachmentId);
    }

    private StoredAttachmentItem toItem(StoredAttachmentEntity e) {
        return new StoredAttachmentItem(e.getId(), e.getName(), e.getFileName(), e.getContentType(), e.getSize());
    }
}
