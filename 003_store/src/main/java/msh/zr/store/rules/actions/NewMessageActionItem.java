package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.templates.ContentFormatType;

/**
 * Payload of a new-message action: a message built from a template is sent to {@code to}.
 */
public record NewMessageActionItem(String from, String to, String subject, String templateId, ContentFormatType format)
        implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        return ActionDisplayNames.of(PolicyRuleActionType.NEW_MESSAGE, to);
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new NewMessageActionDesc(from, to, subject, templateId, format);
    }

}
