/*
 * Holds a run-executable action's program path and argument string from the payload and passes
 * both to RunExecutableActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.RunExecutableActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a run-executable action.
 */
public record RunExecutableActionItem(String path, String arguments) implements PolicyRuleActionData {

    /**
     * Only the path is shown, not the arguments; JsonIgnore keeps the label out of the payload.
     */
    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.RUN_EXECUTABLE, path);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new RunExecutableActionDesc(path, arguments);
    }

}
