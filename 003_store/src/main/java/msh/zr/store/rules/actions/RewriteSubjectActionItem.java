/*
 * Holds the replacement subject from a rewrite-subject payload and hands it to
 * RewriteSubjectActionDesc for the milter.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.RewriteSubjectActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a rewrite-subject action: replaces the subject.
 */
public record RewriteSubjectActionItem(String subject) implements PolicyRuleActionData {

    /**
     * JsonIgnore keeps this derived label out of the payload; a blank subject shows the action
     * type's label alone.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.REWRITE_SUBJECT, subject);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new RewriteSubjectActionDesc(subject);
    }

}
