package msh.zr.store.rules.actions;

import java.util.Objects;

/**
 * Builds the display names of the action items: the action type's label, followed by the item's key value.
 */
final class ActionDisplayNames {

    private ActionDisplayNames() {
    }

    /**
     * A null or blank key gives the label alone, e.g. "Add header" instead of "Add header: null".
     */
    static String of(PolicyRuleActionType type, String key) {
        return Objects.isNull(key) || key.isBlank() ? type.getLabel() : type.getLabel() + ": " + key;
    }

}
