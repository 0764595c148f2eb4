package msh.zr.web.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.AutoresponderRuleEntity;
import msh.zr.web.repository.AutoresponderRuleRepository;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Autoresponder rules. For now only the list the navigation badge counts; editing comes with the rule screens.
 */
@Service
@RequiredArgsConstructor
public class AutoresponderRulesService {

    private final AutoresponderRuleRepository ruleRepository;

    @Transactional(readOnly = true)
    public List<AutoresponderRuleItem> getRules() {
        return ruleRepository.findAllByOrderBySortOrderAsc().stream()
                .map(this::toRuleItem)
                .toList();
    }

    private AutoresponderRuleItem toRuleItem(AutoresponderRuleEntity e) {
        return new AutoresponderRuleItem(e.getId(), e.isActive(), e.getName(), e.getDescription(), e.getTemplateId());
    }

}
