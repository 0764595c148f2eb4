package msh.zr.web.service;

/**
 * The counts the dashboard cards show.
 */
public record DashboardSummary(int policyRules,
                               int policyRulesActive,
                               int signatureRules,
                               int signatureRulesActive,
                               int disclaimerRules,
                               int disclaimerRulesActive,
                               int autoresponderRules,
                               int autoresponderRulesActive,
                               int templates,
                               int domains,
                               int directoryUsers,
                               int directoryGroups,
                               int applicationUsers) {
}
