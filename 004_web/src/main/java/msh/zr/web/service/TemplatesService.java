/*
 * Lists, finds, saves, reorders and removes templates, converting TemplateEntity rows to
 * TemplateItem values. Type and image embedding are stored by enum name. On read, an unknown or
 * null name falls back to DESIGNER or ATTACH_IMAGES, and null contents become empty strings.
 */
package msh.zr.web.service;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import msh.app.lib.templates.Template.TemplateEmbedImagesType;
import msh.app.lib.templates.Template.TemplateType;
import msh.zr.web.entity.TemplateEntity;
import msh.zr.web.repository.TemplateRepository;
import msh.zr.web.views.templates.TemplateItem;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Templates in their order, stored as the milter's TemplatesReader reads them (enum names, its defaults when unknown).
 */
@Service
@RequiredArgsConstructor
public class TemplatesService {

    private final TemplateRepository repository;

    @Transactional(readOnly = true)
    public List<TemplateItem> list() {
        return repository.findAllByOrderBySortOrderAsc().stream().map(this::toItem).toList();
    }

    /** Empty for a null or unknown id. */
    @Transactional(readOnly = true)
    public Optional<TemplateItem> findById(String id) {
        return Optional.ofNullable(id).flatMap(repository::findById).map(this::toItem);
    }

    /** Updates the template with the item's id; a new one is added last. */
    @Transactional
    public TemplateItem save(TemplateItem t) {
        // A null or unknown id creates an entity with a fresh id rather than the item's id. Its
        // sort order is one past the highest: orders 0 and 3 give 4, and an empty table gives -1 +
        // 1 = 0.
        TemplateEntity e = Optional.ofNullable(t.getId()).flatMap(repository::findById)
                .orElseGet(() -> new TemplateEntity(UUID.randomUUID().toString(), null, null, null, null, null,
                        repository.findAll().stream().mapToInt(TemplateEntity::getSortOrder).max().orElse(-1) + 1));
        e.setName(t.getName());
        // name() throws NullPointerException if the item's type, or its embed setting below, is
        // null.
        e.setType(t.getType().name());
        e.setHtmlContent(t.getHtml());
        e.setTextContent(t.getText());
        e.setEmbedImagesType(t.getEmbedImages().name());
        // Returns the saved row, so a new template's generated id reaches the caller.
        return toItem(repository.save(e));
    }

    @Transactional
    public void saveOrder(List<TemplateItem> ordered) {
        for (int i = 0; i < ordered.size(); i++) {
            int order = i;
            // The order is set on managed entities inside the transaction and written on commit
            // without a save call. Unknown ids are skipped.
            repository.findById(ordered.get(i).getId()).ifPresent(e -> e.setSortOrder(order));
        }
    }

    @Transactional
    public void remove(String id) {
        repository.deleteById(id);
    }

    private TemplateItem toItem(TemplateEntity e) {
        return new TemplateItem(e.getId(), e.getName(),
                EnumUtils.getEnum(TemplateType.class, e.getType(), TemplateType.DESIGNER),
                Objects.toString(e.getHtmlContent(), ""), Objects.toString(e.getTextContent(), ""),
                EnumUtils.getEnum(TemplateEmbedImagesType.class, e.getEmbedImagesType(), TemplateEmbedImagesType.ATTACH_IMAGES));
    }

}
