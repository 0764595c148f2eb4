/*
 * Holds a radio group for all or any, an Add menu with one entry per handler from the registry,
 * and a grid of the current conditions with edit and remove buttons. The handlers own the dialogs.
 * A handler opened with null data adds a new item under a fresh random id. A handler opened with
 * an item's data sets that item's new data in place. The radio group is only exposed for the
 * owning form to bind, while setItems and getItems move the list in and out. The static button and
 * describe are shared with the other editors.
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import msh.zr.store.rules.conditions.AttachmentsCountConditionItem;
import msh.zr.store.rules.conditions.MessageSizeConditionItem;
import msh.zr.store.rules.conditions.MessageTypeConditionItem;
import msh.zr.web.service.PolicyRuleConditionRegistry;

/**
 * A rule's conditions (or exceptions): whether all or any must be met, and the list, added from the menu of the
 * condition handlers and edited or removed in place. Bind getMatchMode() to the item's match mode property.
 */
public class ConditionsEditor extends VerticalLayout {

    /**
     * No value is set here; the form's binding fills it from the item.
     */
    private final RadioButtonGroup<ConditionMatchMode> wndMatchMode = new RadioButtonGroup<>();
    /**
     * setItems keeps the caller's item objects, and Edit calls setData on them, so editing also
     * changes those objects.
     */
    private final List<PolicyRuleConditionItem> items = new ArrayList<>();
    private final Grid<PolicyRuleConditionItem> wndGrid = new Grid<>();
    private final PolicyRuleConditionRegistry registry;

    /** {@code noun} is "condition" or "exception". */
    public ConditionsEditor(PolicyRuleConditionRegistry registry, String noun) {
        this.registry = registry;
        setPadding(false);
        wndMatchMode.setItems(ConditionMatchMode.values());
        // With noun "exception", the labels read "Any exception must be met" and "All exceptions
        // must be met".
        wndMatchMode.setItemLabelGenerator(m -> m == ConditionMatchMode.ANY_MET
                ? "Any " + noun + " must be met" : "All " + noun + "s must be met");
        MenuBar wndMenuBar = new MenuBar();
        SubMenu menu = wndMenuBar.addItem("Add " + noun).getSubMenu();
        // Menu entries follow the registry's order, and each new item gets a random UUID string as
        // its id plus the handler's condition type.
        registry.all().forEach(h -> menu.addItem(h.menuLabel() + "...", e -> h.openDialog(null, data -> {
            items.add(new PolicyRuleConditionItem(UUID.randomUUID().toString(), h.conditionType(), data));
            refresh();
        })));
        // The header is the noun with its first letter capitalised, "Condition" or "Exception", so
        // the noun must not be empty.
        wndGrid.addColumn(ConditionsEditor::describe).setHeader(noun.substring(0, 1).toUpperCase() + noun.substring(1));
        // Edit finds the handler by the item's type, and does nothing when the registry has no
        // handler for it.
        wndGrid.addComponentColumn(c -> new HorizontalLayout(
                button(VaadinIcon.EDIT, "Edit", () -> registry.get(c.getConditionType())
                        .ifPresent(h -> h.openDialog(c.getData(), data -> { c.setData(data); refresh(); }))),
                button(VaadinIcon.TRASH, "Remove", () -> { items.remove(c); refresh(); })))
                .setAutoWidth(true).setFlexGrow(0);
        wndGrid.setHeight("260px");
        add(wndMatchMode, wndMenuBar, wndGrid);
    }

    /** A small icon button, as the editors' rows use. */
    public static Button button(VaadinIcon icon, String label, Runnable action) {
        Button wndButton = new Button(icon.create(), e -> action.run());
        // The tertiary-inline theme keeps the button small. Because it has no caption, the aria
        // label and tooltip carry its text.
        wndButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        wndButton.setAriaLabel(label);
        wndButton.setTooltipText(label);
        return wndButton;
    }

    public RadioButtonGroup<ConditionMatchMode> getMatchMode() {
        return wndMatchMode;
    }

    public List<PolicyRuleConditionItem> getItems() {
        // Returns a copy of the list, but with the same item objects.
        return List.copyOf(items);
    }

    public void setItems(List<PolicyRuleConditionItem> conditions) {
        items.clear();
        items.addAll(conditions);
        refresh();
    }

    private void refresh() {
        wndGrid.setItems(items);
    }

    /** The condition as one line of text, e.g. "Message size >= 100 KB". */
    public static String describe(PolicyRuleConditionItem c) {
        // A null type shows "Unknown condition". The switch then adds details only for the three
        // payload types it matches; for example, an attachments count adds " " + compare type + "
        // " + count, and null or any other payload adds nothing.
        String label = Objects.isNull(c.getConditionType()) ? "Unknown condition" : c.getConditionType().getLabel();
        return label + switch (c.getData()) {
            case MessageSizeConditionItem m -> " " + m.compareType() + " " + m.value() + " " + m.sizeUnit();
            case AttachmentsCountConditionItem a -> " " + a.compareType() + " " + a.count();
            case MessageTypeConditionItem t -> ": " + MessageTypeConditionItem.label(t.messageType());
            case null, default -> "";
        };
    }

}
