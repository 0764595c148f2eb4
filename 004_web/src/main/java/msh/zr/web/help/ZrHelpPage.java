/*
 * Lists the documentation pages that help links can point to, each as a path under the versioned
 * docs root plus an optional in-page anchor. OnlineHelpLinks.url() reads getPath() and getAnchor()
 * and adds the slashes and the # itself, so paths carry no leading or trailing slash and anchors
 * carry no #. Several constants share one path and differ only by anchor, such as LICENSE and
 * LICENSE_DEMO_MODE.
 */
package msh.zr.web.help;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates getPath(), getAnchor() and a constructor taking both final fields; the
 * one-argument constructor below delegates to it.
 */
@Getter
@RequiredArgsConstructor
public enum ZrHelpPage {

    /**
     * Top-level page whose path sits directly under the versioned docs root.
     */
    INTRO("intro"),

    /**
     * Admin panel pages share the admin-panel/ prefix; moving that folder means editing each
     * constant that uses it.
     */
    LOG_IN("admin-panel/log-in"),
    DASHBOARD("admin-panel/dashboard"),
    ACCESS_CONTROL("admin-panel/access-control"),
    /**
     * Same page as ACCESS_CONTROL, opened at the add-user anchor.
     */
    ACCESS_CONTROL_ADD_USER("admin-panel/access-control", "add-user"),
    ACCESS_CONTROL_EDIT_AND_REMOVE("admin-panel/access-control", "edit-and-remove"),
    DIAGNOSTIC_LOGGING("admin-panel/diagnostic-logging"),
    DIRECTORY_SERVICE("admin-panel/directory-service"),
    DOMAINS("admin-panel/domains"),
    DOMAINS_USERS_AND_GROUPS("admin-panel/domains", "users-and-groups"),
    LICENSE("admin-panel/license"),
    LICENSE_DEMO_MODE("admin-panel/license", "demo-mode"),
    SERVER_CONFIG("admin-panel/server-config"),
    SIGNATURE_POSITION("admin-panel/signature-position"),

    /**
     * Rule pages live under rules/; constants with a second argument target a section of the page
     * listed just above them.
     */
    TEMPLATES("rules/templates"),
    TEMPLATES_CREATING("rules/templates", "creating-templates"),
    ATTACHMENTS("rules/attachments"),
    EVENTS_HISTORY("rules/events-history"),
    RULES_TESTER("rules/rules-tester"),
    RULES_TESTER_COMPOSE("rules/rules-tester", "test-message-compose"),
    /**
     * Name and scheduler pages sit under rules/common rather than under one rule type.
     */
    RULE_NAME("rules/common/name"),
    RULE_SCHEDULER("rules/common/scheduler"),
    POLICY_RULES("rules/policy-rules"),
    POLICY_RULES_GROUPS("rules/policy-rules/groups"),
    POLICY_RULES_NEXT("rules/policy-rules/next"),
    POLICY_RULES_ACTIONS("rules/policy-rules/actions"),

    /**
     * One page per policy action, each a child of the POLICY_RULES_ACTIONS path.
     */
    ACTION_ADD_ATTACHMENT("rules/policy-rules/actions/add-attachment"),
    ACTION_ADD_HEADER("rules/policy-rules/actions/add-header"),
    ACTION_ADD_RECIPIENT("rules/policy-rules/actions/add-recipient"),
    ACTION_BLOCK_MESSAGE("rules/policy-rules/actions/block-message"),
    ACTION_COMPRESS_ATTACHMENTS("rules/policy-rules/actions/compress-attachments"),
    ACTION_FORWARD_MESSAGE("rules/policy-rules/actions/forward-message"),
    ACTION_MODIFY_HEADER("rules/policy-rules/actions/modify-header"),
    ACTION_MODIFY_SUBJECT("rules/policy-rules/actions/modify-subject"),
    ACTION_MOVE_ALL_RECIPIENTS_TO_BCC("rules/policy-rules/actions/move-all-recipients-to-bcc"),
    ACTION_NEW_MESSAGE("rules/policy-rules/actions/new-message"),
    ACTION_REMOVE_ATTACHMENTS_BY_NAME("rules/policy-rules/actions/remove-attachments-by-name"),
    ACTION_REMOVE_ATTACHMENTS_BY_SIZE("rules/policy-rules/actions/remove-attachments-by-size"),
    ACTION_REMOVE_ATTACHMENTS_BY_TYPE("rules/policy-rules/actions/remove-attachments-by-type"),
    ACTION_REMOVE_HEADERS("rules/policy-rules/actions/remove-headers"),
    ACTION_REMOVE_RECIPIENT("rules/policy-rules/actions/remove-recipient"),
    ACTION_REWRITE_SUBJECT("rules/policy-rules/actions/rewrite-subject"),
    ACTION_RUN_EXECUTABLE("rules/policy-rules/actions/run-executable"),
    ACTION_SAVE_ATTACHMENTS("rules/policy-rules/actions/save-attachments"),
    ACTION_STRIP_ATTACHMENTS("rules/policy-rules/actions/strip-attachments"),

    /**
     * Condition pages are children of CONDITIONS rather than of the policy-rules path.
     */
    CONDITIONS("rules/conditions"),
    CONDITION_ALL_MESSAGES("rules/conditions/all-messages"),
    CONDITION_ATTACHMENT_NAME("rules/conditions/attachment-name"),
    CONDITION_ATTACHMENT_SIZE("rules/conditions/attachment-size"),
    CONDITION_ATTACHMENT_TYPE("rules/conditions/attachment-type"),
    CONDITION_ATTACHMENTS_COUNT("rules/conditions/attachments-count"),
    CONDITION_MESSAGE_COUNT_BASED_ON_RECIPIENT("rules/conditions/message-count-based-on-recipient"),
    CONDITION_MESSAGE_COUNT_BASED_ON_SENDER("rules/conditions/message-count-based-on-sender"),
    CONDITION_MESSAGE_DIRECTION("rules/conditions/message-direction"),
    CONDITION_MESSAGE_HEADER("rules/conditions/message-header"),
    CONDITION_MESSAGE_RECIPIENT("rules/conditions/message-recipient"),
    CONDITION_MESSAGE_RECIPIENTS_COUNT("rules/conditions/message-recipients-count"),
    CONDITION_MESSAGE_SENDER("rules/conditions/message-sender"),
    CONDITION_MESSAGE_SIZE("rules/conditions/message-size"),
    CONDITION_MESSAGE_SUBJECT_OR_BODY_CONTAINS("rules/conditions/message-subject-or-body-contains"),
    CONDITION_MESSAGE_TYPE("rules/conditions/message-type"),

    /**
     * The signature list page uses the sig-rules leaf rather than the folder alone; disclaimer and
     * autoresponder rules follow the same pattern.
     */
    SIGNATURE_RULES("rules/signature-rules/sig-rules"),
    SIGNATURE_RULES_SIGNATURE("rules/signature-rules/signature"),
    SIGNATURE_RULES_POSITIONING("rules/signature-rules/positioning"),

    DISCLAIMER_RULES("rules/disclaimer-rules/disclaim-rules"),
    DISCLAIMER_RULES_DISCLAIMER("rules/disclaimer-rules/disclaimer"),
    DISCLAIMER_RULES_DUPLICATES("rules/disclaimer-rules/duplicates"),

    AUTORESPONDER_RULES("rules/autoresponder-rules/auto-rules"),
    AUTORESPONDER_RULES_AUTOREPLY("rules/autoresponder-rules/autoreply"),
    /**
     * The header and attachment sections both anchor into the autoreply page.
     */
    AUTORESPONDER_RULES_AUTOREPLY_HEADERS("rules/autoresponder-rules/autoreply", "headers"),
    AUTORESPONDER_RULES_AUTOREPLY_ATTACHMENTS("rules/autoresponder-rules/autoreply", "attachments"),
    AUTORESPONDER_RULES_PROTECTION("rules/autoresponder-rules/protection"),
    /**
     * The lone semicolon lets each constant line end in a comma, so entries can be added or
     * reordered without touching it.
     */
    ;

    private final String path;

    /**
     * Null for constants built with the one-argument constructor; url() then adds no fragment.
     */
    private final String anchor;

    ZrHelpPage(String path) {
        this(path, null);
    }

}
