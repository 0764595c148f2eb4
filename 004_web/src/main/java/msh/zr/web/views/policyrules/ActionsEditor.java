/*
 * Keeps a working list of actions and shows it in a grid with move, edit and remove buttons, plus
 * an Add menu with one entry per action type. Adding and editing both go through open. It builds a
 * dialog by reflecting on the payload record's components, checks that the required fields are
 * filled, converts the entered values back into the record with Jackson's ObjectMapper and passes
 * a new Action to a callback. That callback either appends the action or replaces the edited one.
 * setItems and getItems move the list in and out for the rule form, and every change ends with
 * refresh, which redraws the grid.
 */
package msh.zr.web.views.policyrules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import java.lang.reflect.RecordComponent;
import java.util.*;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import msh.zr.store.rules.actions.ActionDataMapper;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.attachments.StoredAttachmentItem;
import msh.zr.web.views.policyrules.PolicyRuleItem.Action;
import msh.zr.web.views.templates.TemplateItem;

import static msh.zr.web.views.policyrules.ConditionsEditor.button;

/**
 * A policy rule's ordered actions. One dialog edits every type: a field per component of the type's payload record
 * (text, number, a choice of enum constants, templates or library attachments).
 */
public class ActionsEditor extends VerticalLayout {

    /**
     * The list order is the action order. Action has no equals, so indexOf and remove find the
     * exact entry even when two entries have the same content.
     */
    private final List<Action> items = new ArrayList<>();
    private final Grid<Action> wndGrid = new Grid<>();
    /**
     * Used twice: to make an empty payload for a new action, and to turn the dialog's values into
     * the payload record.
     */
    private final ObjectMapper mapper;
    private final TemplatesService templates;
    private final AttachmentsService attachments;

    public ActionsEditor(ObjectMapper mapper, TemplatesService templates, AttachmentsService attachments) {
        this.mapper = mapper;
        this.templates = templates;
        this.attachments = attachments;
        setPadding(false);
        MenuBar wndMenuBar = new MenuBar();
        SubMenu menu = wndMenuBar.addItem("Add action").getSubMenu();
        // Menu entries follow the enum order, and a new action is appended at the end of the list.
        for (PolicyRuleActionType t : PolicyRuleActionType.values())
            menu.addItem(t.getLabel() + "...", e -> open(t, null, a -> items.add(a)));
        wndGrid.addColumn(a -> a.getData().getDisplayName()).setHeader("Action");
        // Edit looks up the entry's index only when OK is pressed, then puts the new Action there.
        // Remove deletes the entry by identity and redraws the grid.
        wndGrid.addComponentColumn(a -> new HorizontalLayout(
                button(VaadinIcon.ARROW_UP, "Move up", () -> move(a, -1)),
                button(VaadinIcon.ARROW_DOWN, "Move down", () -> move(a, 1)),
                button(VaadinIcon.EDIT, "Edit", () -> open(a.getType(), a.getData(), n -> items.set(items.indexOf(a), n))),
                button(VaadinIcon.TRASH, "Remove", () -> { items.remove(a); refresh(); })))
                .setAutoWidth(true).setFlexGrow(0);
        wndGrid.setHeight("320px");
        add(new HorizontalLayout(wndMenuBar, OnlineHelpLinks.button(ZrHelpPage.POLICY_RULES_ACTIONS)), wndGrid);
    }

    public List<Action> getItems() {
        // Returns a copy, so the caller cannot change the editor's list.
        return List.copyOf(items);
    }

    public void setItems(List<Action> actions) {
        items.clear();
        // The caller's list is not kept, only its elements.
        items.addAll(actions);
        refresh();
    }

    private void refresh() {
        // The grid gets the working list itself, and each change needs this call to appear.
        wndGrid.setItems(items);
    }

    private void move(Action a, int offset) {
        int i = items.indexOf(a);
        // Out-of-range moves do nothing. For [A, B, C], moving C by -1 gives i = 2 and swaps
        // indexes 2 and 1, giving [A, C, B]. Moving A by -1 would target index -1 and is skipped.
        if (i + offset >= 0 && i + offset < items.size()) {
            Collections.swap(items, i, i + offset);
            refresh();
        }
    }

    /** Text fields the type needs ("a|b": one of them); fields of other kinds are always needed. */
    private static String required(PolicyRuleActionType type) {
        // Spaces separate groups that are each needed, and "|" separates alternatives within a
        // group. NEW_MESSAGE needs both "to" and "templateId", while MODIFY_SUBJECT needs prefix
        // or suffix. The default "" splits into one blank group, which the OK check skips.
        return switch (type) {
            case NEW_MESSAGE -> "to templateId";
            case FORWARD_MESSAGE -> "to";
            case MODIFY_SUBJECT -> "prefix|suffix";
            case REWRITE_SUBJECT -> "subject";
            case ADD_RECIPIENT, REMOVE_RECIPIENT -> "address";
            case ADD_ATTACHMENT -> "attachmentId|filePath";
            case SAVE_ATTACHMENTS -> "folder";
            case REMOVE_ATTACHMENTS_BY_NAME -> "pattern";
            case REMOVE_ATTACHMENTS_BY_TYPE -> "contentType";
            case ADD_HEADER, MODIFY_HEADER, REMOVE_HEADERS -> "name";
            case RUN_EXECUTABLE -> "path";
            default -> "";
        };
    }

    @SneakyThrows
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void open(PolicyRuleActionType type, PolicyRuleActionData existing, Consumer<Action> onSave) {
        // A new action starts from whatever the mapper makes of an empty JSON object. An existing
        // payload only supplies the starting values, because OK builds a new record.
        PolicyRuleActionData data = Objects.nonNull(existing) ? existing : ActionDataMapper.fromPayload(type, "{}", mapper);
        Dialog wndDialog = new Dialog(type.getLabel());
        wndDialog.setWidth("480px");
        // The LinkedHashMap keeps the record's component order, which is also the order of the
        // dialog's fields. The fields are raw HasValue because their value types differ.
        Map<String, HasValue> fields = new LinkedHashMap<>();
        List<String> needed = new ArrayList<>(List.of(required(type).split(" ")));
        for (RecordComponent c : data.getClass().getRecordComponents()) {
            String name = c.getName();
            Class<?> t = c.getType();
            // Type checks come before name checks: an enum gets a combo of its constants, a long
            // gets an IntegerField, templateId and attachmentId get combos of the stored templates
            // or attachments keyed by id, and everything else gets a text field.
            HasValue f = t.isEnum() ? combo(name, Arrays.stream(t.getEnumConstants()), x -> x, Object::toString)
                    : t == long.class ? new IntegerField(label(name))
                    : name.equals("templateId") ? combo(name, templates.list().stream(), TemplateItem::getId, TemplateItem::getName)
                    : name.equals("attachmentId") ? combo(name, attachments.list().stream(), StoredAttachmentItem::getId,
                    StoredAttachmentItem::getName) : new TextField(label(name));
            // Reads the component through its accessor; @SneakyThrows lets the reflection
            // exceptions pass without a throws clause. A Long is narrowed with intValue because
            // IntegerField holds Integer values.
            Object value = c.getAccessor().invoke(data);
            if (Objects.nonNull(value))
                f.setValue(value instanceof Long n ? n.intValue() : value);
            // Each non-String component becomes a group of its own, so it must have a value; a
            // String component is needed only through required.
            if (t != String.class)
                needed.add(name);
            ((HasSize) f).setWidthFull();
            fields.put(name, f);
            wndDialog.add((Component) f);
        }
        // A record with no components gets a note instead of fields, and OK then saves it with an
        // empty value map.
        if (fields.isEmpty())
            wndDialog.add(new Span("This action has no settings."));
        Button wndOk = new Button("OK", e -> {
            // A group is missing when it is not blank and every alternative is null or blank. A
            // missing group is named by its labels joined with " or ", and groups are joined with
            // ", ". With both fields empty, MODIFY_SUBJECT reports "Fill in: Prefix or Suffix.".
            String missing = needed.stream().filter(g -> !g.isBlank() && Arrays.stream(g.split("\\|"))
                    .allMatch(n -> Objects.toString(fields.get(n).getValue(), "").isBlank()))
                    .map(g -> Arrays.stream(g.split("\\|")).map(ActionsEditor::label).collect(Collectors.joining(" or ")))
                    .collect(Collectors.joining(", "));
            if (!missing.isEmpty()) {
                Notification.show("Fill in: " + missing + ".", 5000, Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.LUMO_ERROR);
                return;
            }
            // Values are keyed by component name, and the mapper builds a new record of the
            // payload's class from them, converting the IntegerField's Integer back to long.
            Map<String, Object> values = new HashMap<>();
            fields.forEach((n, f) -> values.put(n, f.getValue()));
            onSave.accept(new Action(type, mapper.convertValue(values, data.getClass())));
            refresh();
            wndDialog.close();
        });
        wndOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndDialog.getFooter().add(new Button("Cancel", e -> wndDialog.close()), wndOk);
        // The help page is looked up as "ACTION_" plus the type name, and valueOf throws for a
        // type that has no matching ZrHelpPage constant.
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.valueOf("ACTION_" + type.name()));
        wndDialog.open();
    }

    /** A choice of keys shown by their labels; a stored key that is gone shows "(missing)". */
    private static <X> ComboBox<Object> combo(String name, Stream<X> all, Function<X, Object> key, Function<X, String> label) {
        // Keys keep the source order; when two items share a key, the first label wins.
        Map<Object, String> labels = all.collect(Collectors.toMap(key, label, (a, b) -> a, LinkedHashMap::new));
        // The choices are the keys themselves, so a stored id can be set as the value directly.
        // Labels come from the map built here and stay fixed while the dialog is open.
        ComboBox<Object> wndCombo = new ComboBox<>(label(name), List.copyOf(labels.keySet()));
        wndCombo.setItemLabelGenerator(k -> labels.getOrDefault(k, "(missing)"));
        return wndCombo;
    }

    /** "zipFileName" reads "Zip file name", "templateId" "Template". */
    private static String label(String name) {
        // Drops a trailing "Id", puts a space before each capital and lowercases everything, then
        // capitalises the first letter. For example, "attachmentId" becomes "attachment" and then
        // "Attachment".
        String words = name.replaceAll("Id$", "").replaceAll("([A-Z])", " $1").toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

}
