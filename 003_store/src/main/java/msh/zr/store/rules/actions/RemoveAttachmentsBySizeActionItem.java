/*
 * Holds a size threshold and its unit from the payload and passes both unchanged to
 * RemoveAttachmentsBySizeActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import msh.app.lib.SizeUnit;
import msh.app.lib.action.desc.RemoveAttachmentsBySizeActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Payload of a remove-attachments-by-size action: removes the attachments larger than {@code size}
 * {@code sizeUnit}.
 */
public record RemoveAttachmentsBySizeActionItem(long size, SizeUnit sizeUnit) implements PolicyRuleActionData {

    @Override
    @JsonIgnore
    public String getDisplayName() {
        // Example: size 5 with a null unit shows the label followed by ": > 5"; with a unit, a
        // space and the unit's string form are appended. The key is never blank, so the suffix
        // always appears.
        return ActionDisplayNames.of(PolicyRuleActionType.REMOVE_ATTACHMENTS_BY_SIZE,
                "> " + size + (Objects.isNull(sizeUnit) ? "" : " " + sizeUnit));
    }

    @Override
    public IActionDesc toMilterDesc() {
        return new RemoveAttachmentsBySizeActionDesc(size, sizeUnit);
    }

}
