package msh.zr.web.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.PolicyRuleGroupEntity;
import msh.zr.web.repository.PolicyRuleGroupRepository;
import msh.zr.web.views.policyrules.PolicyRuleGroupItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Policy rule groups. For now only the list the navigation badge counts; editing comes with the policy rules
 * screen.
 */
@Service
@RequiredArgsConstructor
public class PolicyRulesService {

    private final PolicyRuleGroupRepository groupRepository;

    @Transactional(readOnly = true)
    public List<PolicyRuleGroupItem> getGroups() {
        return groupRepository.findAllByOrderBySortOrderAsc().stream()
                .map(this::toGroupItem)
                .toList();
    }

    private PolicyRuleGroupItem toGroupItem(PolicyRuleGroupEntity e) {
        return new PolicyRuleGroupItem(e.getId(), e.getName(), e.isActive());
    }

}
