/*
 * Builds one tabbed edit page for any rule kind that a subclass supplies. The General tab and any
 * tabs from addTab hold binder fields, and the conditions, exceptions and schedule editors hold
 * their own row lists outside the binder. beforeEnter resolves the route into the item being
 * edited, with fresh ids for add and clone, then fills the binder, the editors and the subclass's
 * read hook. save validates the binder and the schedule, writes the binder and then the write hook
 * into that same item, and hands the item and the editors' rows to the store's add or update.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldBase;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.BinderValidationStatus;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.RuleStore;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.policyrules.ConditionsEditor;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;
import msh.zr.web.views.policyrules.ScheduleEditor;
import msh.zr.web.views.templates.TemplateItem;

/**
 * Adds, edits or clones a rule of one kind (route parameters mode add|edit|clone and ruleId): name, description,
 * active and the kind's fields (bound by property name on {@link #binder}, added to {@link #general} or
 * {@link #addTab}), then conditions, exceptions and schedule. Save refuses what the bindings or the schedule refuse,
 * with a message, and returns to the list.
 */
public abstract class RuleFormView<T extends RuleItem> extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Binds by bean property name on the type given to the constructor, so a name that the type
     * lacks fails when the binding is made.
     */
    protected final Binder<T> binder;
    protected final VerticalLayout general = new VerticalLayout();
    private final TabSheet tabs = new TabSheet();
    private final RuleStore<T> store;
    private final Supplier<T> factory;
    /**
     * The view shown after Save or Cancel, and the one forwarded to when the rule cannot be found.
     */
    private final Class<? extends Component> list;
    private final ConditionsEditor conditions;
    private final ConditionsEditor exceptions;
    private final ScheduleEditor schedule = new ScheduleEditor();
    private final Span wndCurrent = new Span();
    /**
     * Replaced on every navigation; save writes the fields into this same object before it goes to
     * the store.
     */
    private T item;
    /**
     * True for every mode except edit, so save calls addRule for add and clone and updateRule for
     * edit.
     */
    private boolean adding;

    protected RuleFormView(String title, ZrHelpPage help, Class<T> type, Supplier<T> factory, RuleStore<T> store,
                           PolicyRuleConditionRegistry registry, Class<? extends Component> list, String listTitle) {
        this.binder = new Binder<>(type);
        this.factory = factory;
        this.store = store;
        this.list = list;
        setSizeFull();
        addClassNames("box-border", "p-m", "gap-s");
        conditions = new ConditionsEditor(registry, "condition");
        exceptions = new ConditionsEditor(registry, "exception");
        TextField wndName = new TextField("Name");
        wndName.setWidthFull();
        wndName.setRequiredIndicatorVisible(true);
        // Blank counts as empty here: a name of only spaces is refused with this message.
        binder.forField(wndName).withValidator(name -> !name.isBlank(), "Enter a name for the rule.").bind("name");
        TextArea wndDescription = new TextArea("Description");
        wndDescription.setWidthFull();
        binder.forField(wndDescription).bind("description");
        Checkbox wndActive = new Checkbox("Active");
        binder.bind(wndActive, "active");
        // The match modes, always-on flag and time zone are properties of the rule itself. The
        // editors' rows are passed separately through setItems and getItems.
        binder.bind(conditions.getMatchMode(), "conditionMatchMode");
        binder.bind(exceptions.getMatchMode(), "exceptionMatchMode");
        binder.bind(schedule.getAlwaysOn(), "alwaysOn");
        binder.bind(schedule.getTimeZone(), "timeZone");
        general.setPadding(false);
        general.add(wndName, wndDescription, wndActive);
        tabs.add("General", general);
        tabs.add("Conditions", conditions);
        tabs.add("Exceptions", exceptions);
        tabs.add("Schedule", schedule);
        tabs.setWidthFull();
        // save stays on the page and shows a message when anything is refused.
        Button wndSave = new Button("Save", e -> save());
        wndSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Cancel writes nothing, because readBean does not tie the fields to the item.
        add(OnlineHelpLinks.header(title, help), new ContentColumn("760px",
                new Breadcrumb().link(listTitle, list).current(wndCurrent), tabs,
                new HorizontalLayout(wndSave, new Button("Cancel", e -> UI.getCurrent().navigate(list)))));
    }

    /** Adds a tab of the kind's own fields before Conditions. */
    protected void addTab(String label, Component... content) {
        VerticalLayout wndTab = new VerticalLayout(content);
        wndTab.setPadding(false);
        // Inserts before the last three tabs, Conditions, Exceptions and Schedule. With General
        // and one added tab the count is 5, so the next tab goes to index 2, after the first added
        // tab.
        tabs.add(new Tab(label), wndTab, tabs.getTabCount() - 3);
    }

    /** A required template choice, bound to templateId. */
    protected ComboBox<String> templateField(TemplatesService templates) {
        // The list is read once, when the field is built, and labels are looked up in that
        // snapshot. An id that is not in it is shown as "(missing)".
        List<TemplateItem> all = templates.list();
        ComboBox<String> wndTemplate = new ComboBox<>("Template", all.stream().map(TemplateItem::getId).toList());
        wndTemplate.setItemLabelGenerator(id -> all.stream().filter(t -> t.getId().equals(id))
                .map(TemplateItem::getName).findFirst().orElse("(missing)"));
        wndTemplate.setWidthFull();
        binder.forField(wndTemplate).asRequired("Choose a template.").bind("templateId");
        return wndTemplate;
    }

    /** A required choice of enum constants (in their order) with these labels, bound to the property. */
    protected <V extends Enum<V>> RadioButtonGroup<V> radio(String label, String property, Map<V, String> labels) {
        // Sorting enum constants uses their declaration order, so the map's own order does not
        // matter.
        RadioButtonGroup<V> wndRadio = new RadioButtonGroup<>(label, labels.keySet().stream().sorted().toList());
        wndRadio.setItemLabelGenerator(labels::get);
        wndRadio.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        binder.forField(wndRadio).asRequired("Choose: " + label + ".").bind(property);
        return wndRadio;
    }

    /** A text field bound to the property, enabled and required while {@code choice} has {@code value}. */
    protected <V> void requiredWhen(TextFieldBase<?, String> field, String property, HasValue<?, V> choice, V value) {
        field.setWidthFull();
        // The enabled state follows each later change of choice.
        choice.addValueChangeListener(e -> field.setEnabled(value.equals(e.getValue())));
        // Passes when choice holds another value or the text is not blank. With value chosen and
        // an empty field, the message is "Enter: " plus the field's label.
        binder.forField(field).withValidator(v -> !value.equals(choice.getValue()) || !v.isBlank(),
                "Enter: " + field.getLabel() + ".").bind(property);
    }

    /** Shows what binder does not hold (called after the item is read). */
    protected void read(T item) {}

    /** Writes what binder does not hold into the item before it is saved. */
    protected void write(T item) {}

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // With no mode parameter the page adds a new rule.
        String mode = event.getRouteParameters().get("mode").orElse("add");
        // Empty when there is no ruleId or the store has no rule with that id.
        Optional<T> stored = event.getRouteParameters().get("ruleId").flatMap(store::getRule);
        // Edit or clone of an unknown rule returns to the list instead of opening an empty form.
        if (!"add".equals(mode) && stored.isEmpty()) {
            event.forwardTo(list);
            return;
        }
        // Any mode other than edit, including an unknown one with a stored rule, makes a new rule.
        adding = !"edit".equals(mode);
        // A stored rule is edited in place; otherwise the factory supplies a new item.
        item = stored.orElseGet(factory);
        String id = item.getId();
        // The rows are fetched with the stored id before the clone step below replaces it.
        List<PolicyRuleConditionItem> c = stored.isEmpty() ? List.of() : store.getConditions(id);
        List<PolicyRuleConditionItem> x = stored.isEmpty() ? List.of() : store.getExceptions(id);
        List<PolicyRuleScheduleEntryItem> s = stored.isEmpty() ? List.of() : store.getScheduleEntries(id);
        if (adding) {
            // A clone is a new rule: every row gets a new id, so the original keeps its own.
            item.setId(UUID.randomUUID().toString());
            c.forEach(i -> i.setId(UUID.randomUUID().toString()));
            x.forEach(i -> i.setId(UUID.randomUUID().toString()));
            s.forEach(i -> i.setId(UUID.randomUUID().toString()));
            // A new rule starts with an empty name; a clone of "Daily" is named "Copy of Daily".
            item.setName(stored.isEmpty() ? "" : "Copy of " + item.getName());
        }
        // Set after the rename, so the breadcrumb of a clone shows its new name.
        wndCurrent.setText(stored.isEmpty() ? "New rule" : item.getName());
        binder.readBean(item);
        conditions.setItems(c);
        exceptions.setItems(x);
        schedule.setEntries(s);
        // Runs last, so a subclass sees the item after any renaming and the binder already filled.
        read(item);
    }

    private void save() {
        // A field's own check (such as a number's range) may come without a text.
        BinderValidationStatus<T> status = binder.validate();
        // The schedule is checked only once the bindings pass, and a null result means no error.
        // Otherwise the first binding message that is not blank is shown, or the general text when
        // all are blank.
        String error = status.isOk() ? schedule.check() : status.getValidationErrors().stream()
                .map(ValidationResult::getErrorMessage).filter(m -> !m.isBlank()).findFirst()
                .orElse("Correct the highlighted fields.");
        if (Objects.nonNull(error)) {
            Notification.show(error, 5000, Notification.Position.MIDDLE).addThemeVariants(NotificationVariant.LUMO_ERROR);
            return;
        }
        // Validation has passed at this point, so every bound value is written.
        binder.writeBeanIfValid(item);
        // Runs after the binder, so the hook sees the bound values already in the item.
        write(item);
        if (adding)
            store.addRule(item, conditions.getItems(), exceptions.getItems(), schedule.getEntries());
        else
            store.updateRule(item, conditions.getItems(), exceptions.getItems(), schedule.getEntries());
        Notification.show("Rule saved.", 3000, Notification.Position.BOTTOM_START)
                .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
        // Leaves the form only after the store call has returned.
        UI.getCurrent().navigate(list);
    }

}
