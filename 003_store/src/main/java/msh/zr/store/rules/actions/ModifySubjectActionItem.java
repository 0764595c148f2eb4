package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import msh.app.lib.action.desc.ModifySubjectActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a modify-subject action: puts {@code prefix} before and {@code suffix} after the subject.
 */
public record ModifySubjectActionItem(String prefix, String suffix) implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        // Shows where the subject goes between the two parts, e.g. "Modify subject: [EXT] <subject>".
        String key = (Objects.isNull(prefix) ? "" : prefix) + "<subject>" + (Objects.isNull(suffix) ? "" : suffix);
        return ActionDisplayNames.of(PolicyRuleActionType.MODIFY_SUBJECT, key);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new ModifySubjectActionDesc(prefix, suffix);
    }

}
