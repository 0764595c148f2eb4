package msh.zr.web.service;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.TemplateEntity;
import msh.zr.web.repository.TemplateRepository;
import msh.zr.web.views.templates.TemplateItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Templates. For now only what the rule screens read (the list in sort order, one by id); editing comes with the
 * templates screen.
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

    private TemplateItem toItem(TemplateEntity e) {
        return new TemplateItem(e.getId(), e.getName());
    }

}
