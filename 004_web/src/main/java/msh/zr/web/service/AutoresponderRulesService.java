/*
 * Adds the two parts only autoresponder rules have to the shared rule service. Attachments are
 * serialised as JSON into the rule row, and reply headers are stored one row per header in their
 * own table. writeExtras and readExtras convert between the view item and these stores. removeRule
 * clears the header rows before handing over to the inherited removal.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.SneakyThrows;

import msh.app.lib.MimeHeader;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.web.entity.AutoresponderRuleConditionEntity;
import msh.zr.web.entity.AutoresponderRuleEntity;
import msh.zr.web.entity.AutoresponderRuleHeaderEntity;
import msh.zr.web.entity.AutoresponderRuleScheduleEntryEntity;
import msh.zr.web.repository.AutoresponderRuleConditionRepository;
import msh.zr.web.repository.AutoresponderRuleHeaderRepository;
import msh.zr.web.repository.AutoresponderRuleRepository;
import msh.zr.web.repository.AutoresponderRuleScheduleEntryRepository;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;

import org.springframework.stereotype.Service;

/**
 * Autoresponder rules with their conditions, exceptions, schedule entries, reply headers (their own table) and
 * library attachments (the JSON list of AttachmentEntry in the attachments column).
 */
@Service
public class AutoresponderRulesService extends RuleServiceSupport<AutoresponderRuleEntity, AutoresponderRuleItem,
        AutoresponderRuleConditionEntity, AutoresponderRuleScheduleEntryEntity> {

    /**
     * Used only in this class. The shared base receives the other repositories.
     */
    private final AutoresponderRuleHeaderRepository headers;

    public AutoresponderRulesService(AutoresponderRuleRepository rules, AutoresponderRuleConditionRepository conditions,
                                     AutoresponderRuleScheduleEntryRepository schedule,
                                     AutoresponderRuleHeaderRepository headers, PolicyRuleConditionRegistry registry,
                                     ObjectMapper mapper) {
        super(rules, conditions, schedule, registry, mapper);
        this.headers = headers;
    }

    @Override
    @SneakyThrows
    protected void writeExtras(AutoresponderRuleEntity entity, AutoresponderRuleItem item) {
        // The whole attachment list is rewritten as one JSON string on every save.
        entity.setAttachments(mapper.writeValueAsString(item.getAttachments()));
        // Saving replaces rather than merges. Old header rows are deleted, then every header is
        // inserted with a fresh UUID and its list index as sort order. For example, headers [X-A,
        // X-B] get orders 0 and 1.
        headers.deleteAllByRuleId(item.getId());
        List<MimeHeader> list = item.getHeaders();
        for (int i = 0; i < list.size(); i++) {
            headers.save(new AutoresponderRuleHeaderEntity(UUID.randomUUID().toString(), item.getId(),
                    list.get(i).getName(), list.get(i).getValue(), i));
        }
    }

    @Override
    @SneakyThrows
    protected void readExtras(AutoresponderRuleEntity entity, AutoresponderRuleItem item) {
        // A null or blank column leaves the item's attachments unchanged instead of parsing an
        // empty string.
        if (Objects.nonNull(entity.getAttachments()) && !entity.getAttachments().isBlank()) {
            item.setAttachments(mapper.readValue(entity.getAttachments(), new TypeReference<List<AttachmentEntry>>() {}));
        }
        // Reading in sort order restores the header order that writeExtras saved.
        item.setHeaders(headers.findAllByRuleIdOrderBySortOrderAsc(entity.getId()).stream()
                .map(h -> MimeHeader.of(h.getName(), h.getValue())).toList());
    }

    @Override
    public void removeRule(String id) {
        // Header rows are deleted first because the inherited removal does not touch the header
        // table.
        headers.deleteAllByRuleId(id);
        super.removeRule(id);
    }

}
