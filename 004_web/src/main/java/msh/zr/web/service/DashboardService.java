/*
 * Builds a DashboardSummary in one read-only transaction. For each of the four rule kinds, every
 * row is loaded once: the list size gives the total, and the same list filtered by that kind's
 * isActive gives the active count. The other five numbers are repository counts, cast to int.
 * These are templates, domains, directory users, directory groups and application users.
 */
package msh.zr.web.service;

import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.AutoresponderRuleEntity;
import msh.zr.web.entity.DisclaimerRuleEntity;
import msh.zr.web.entity.PolicyRuleEntity;
import msh.zr.web.entity.SignatureRuleEntity;
import msh.zr.web.repository.AppUserRepository;
import msh.zr.web.repository.AutoresponderRuleRepository;
import msh.zr.web.repository.DisclaimerRuleRepository;
import msh.zr.web.repository.DomainAttributesRepository;
import msh.zr.web.repository.GroupAttributesRepository;
import msh.zr.web.repository.PolicyRuleRepository;
import msh.zr.web.repository.SignatureRuleRepository;
import msh.zr.web.repository.TemplateRepository;
import msh.zr.web.repository.UserAttributesRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Counts what the dashboard shows, straight from the tables: rules of each kind (all of them and the active ones;
 * policy rules across all groups), templates, synced domains, users and groups, and application users.
 */
@Service
@RequiredArgsConstructor
public class DashboardService {

    private final PolicyRuleRepository policyRuleRepository;
    private final SignatureRuleRepository signatureRuleRepository;
    private final DisclaimerRuleRepository disclaimerRuleRepository;
    private final AutoresponderRuleRepository autoresponderRuleRepository;
    private final TemplateRepository templateRepository;
    private final DomainAttributesRepository domainAttributesRepository;
    private final UserAttributesRepository userAttributesRepository;
    private final GroupAttributesRepository groupAttributesRepository;
    private final AppUserRepository appUserRepository;

    @Transactional(readOnly = true)
    public DashboardSummary getSummary() {
        // One query per kind supplies both numbers, so a kind's active count can never exceed its
        // total. The cost is that whole tables are loaded into memory.
        List<PolicyRuleEntity> policyRules = policyRuleRepository.findAll();
        List<SignatureRuleEntity> signatureRules = signatureRuleRepository.findAll();
        List<DisclaimerRuleEntity> disclaimerRules = disclaimerRuleRepository.findAll();
        List<AutoresponderRuleEntity> autoresponderRules = autoresponderRuleRepository.findAll();
        // The arguments follow the record's component order, each total before its active count.
        // Swapping two int arguments would still compile and would show the wrong number on a
        // card.
        return new DashboardSummary(
                policyRules.size(), count(policyRules, PolicyRuleEntity::isActive),
                signatureRules.size(), count(signatureRules, SignatureRuleEntity::isActive),
                disclaimerRules.size(), count(disclaimerRules, DisclaimerRuleEntity::isActive),
                autoresponderRules.size(), count(autoresponderRules, AutoresponderRuleEntity::isActive),
                (int) templateRepository.count(),
                (int) domainAttributesRepository.count(),
                (int) userAttributesRepository.count(),
                (int) groupAttributesRepository.count(),
                (int) appUserRepository.count());
    }

    /**
     * Counts the elements the predicate accepts, and narrows the stream's long count to int. For
     * example, three rules with active true, false, true give 2.
     */
    private static <T> int count(List<T> rules, Predicate<T> active) {
        return (int) rules.stream().filter(active).count();
    }

}
