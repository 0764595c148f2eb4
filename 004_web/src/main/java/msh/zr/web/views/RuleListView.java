/*
 * Shows one rule kind in the store's order, in a grid whose own selection is turned off. The row
 * check boxes fill selectedIds, which drives the row highlight and which toolbar actions are
 * enabled. Every menu action and move goes through change: the store call runs first, then reload
 * fetches the rules again, drops selected ids that are gone and refreshes the toolbar. Editing,
 * cloning and adding navigate to the form view with mode and ruleId route parameters.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.RouteParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.RuleStore;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.templates.TemplateItem;

/**
 * The ordered list of one rule kind, as SignatureRulesView shows signature rules: rows are selected with their
 * check boxes, switched on and off in place and opened in the form (route parameters mode add|edit|clone, ruleId).
 */
public abstract class RuleListView<T extends RuleItem> extends VerticalLayout implements BeforeEnterObserver {

    private final RuleStore<T> store;
    private final Class<? extends Component> form;
    /**
     * The rules in the order shown; move swaps entries here before saving that order.
     */
    private final List<T> items = new ArrayList<>();
    /**
     * Kept by id, so rows are matched against it again after each reload.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private final Grid<T> wndGrid = new Grid<>();
    private final Span wndTotal = new Span();
    private final Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create(), e -> move(-1));
    private final Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create(), e -> move(1));
    private final MenuItem wndMenuItemEdit;
    private final MenuItem wndMenuItemClone;
    private final MenuItem wndMenuItemRemove;
    private final MenuItem wndMenuItemToggle;

    protected RuleListView(String title, ZrHelpPage help, RuleStore<T> store, TemplatesService templates,
                           Class<? extends Component> form) {
        this.store = store;
        this.form = form;
        setSizeFull();
        addClassNames("box-border", "p-m", "gap-s");
        wndTotal.addClassName("text-secondary");

        MenuBar wndMenuBarActions = new MenuBar();
        SubMenu menu = wndMenuBarActions.addItem("Actions").getSubMenu();
        // Edit and Clone are enabled only when exactly one rule is selected, so getFirst always
        // has an element here.
        wndMenuItemEdit = menu.addItem("Edit...", e -> open("edit", selected().getFirst()));
        wndMenuItemClone = menu.addItem("Clone...", e -> open("clone", selected().getFirst()));
        menu.addSeparator();
        // The reload that follows drops the removed rules' ids from the selection.
        wndMenuItemRemove = menu.addItem("Remove", e -> change(() -> selected().forEach(i -> store.removeRule(i.getId()))));
        // Acts on the rules currently listed, calling removeRule once for each.
        menu.addItem("Remove All", e -> change(() -> items.forEach(i -> store.removeRule(i.getId()))));
        menu.addSeparator();
        // Flips each selected rule from its own state, so a mix of on and off is swapped rule by
        // rule instead of made the same.
        wndMenuItemToggle = menu.addItem("Enable / Disable",
                e -> change(() -> selected().forEach(i -> store.updateRuleActive(i.getId(), !i.isActive()))));
        menu.addItem("Enable All", e -> change(() -> items.forEach(i -> store.updateRuleActive(i.getId(), true))));
        menu.addItem("Disable All", e -> change(() -> items.forEach(i -> store.updateRuleActive(i.getId(), false))));
        HorizontalLayout toolbar = new HorizontalLayout(
                new Button("Add Rule...", VaadinIcon.PLUS.create(), e -> open("add", null)),
                wndMenuBarActions, wndButtonMoveUp, wndButtonMoveDown);
        toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        toolbar.setPadding(true);

        Grid.Column<T> wndCheckboxColumn = wndGrid.addComponentColumn(this::rowCheckbox).setAutoWidth(true).setFlexGrow(0);
        // Updates the item and the store without a reload, so the row keeps the new value.
        Grid.Column<T> wndActiveColumn = wndGrid.addComponentColumn(item -> new ToggleSwitch(item.isActive(), "Active",
                active -> { item.setActive(active); store.updateRuleActive(item.getId(), active); }))
                .setHeader("Active").setWidth("90px").setFlexGrow(0);
        wndGrid.addColumn(RuleItem::getName).setHeader("Rule Name").setAutoWidth(true);
        // The Template column exists only when a templates service is given. A rule with no
        // template shows an empty cell, and an unknown template id shows "(missing)".
        if (Objects.nonNull(templates))
            wndGrid.addColumn(item -> Objects.isNull(item.getTemplateId()) ? ""
                    : templates.findById(item.getTemplateId()).map(TemplateItem::getName).orElse("(missing)"))
                    .setHeader("Template").setAutoWidth(true);
        wndGrid.setSizeFull();
        // Grid selection is off; the check box column and selectedIds take its place.
        wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
        wndGrid.addClassName("clickable-rows");
        // Rows whose ids are in selectedIds get the "selected-row" part for highlighting.
        wndGrid.setPartNameGenerator(item -> selectedIds.contains(item.getId()) ? "selected-row" : null);
        wndGrid.addItemClickListener(e -> {
            // Clicks on the check box or the switch change those values instead of opening the
            // form.
            if (e.getColumn() != wndCheckboxColumn && e.getColumn() != wndActiveColumn)
                open("edit", e.getItem());
        });

        add(OnlineHelpLinks.header(title, help), toolbar, wndGrid, wndTotal);
        expand(wndGrid);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Cleared on each entry, so returning from the form starts with nothing selected.
        selectedIds.clear();
        reload();
    }

    private Checkbox rowCheckbox(T item) {
        Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
        wndCheckbox.addValueChangeListener(e -> {
            if (e.getValue())
                selectedIds.add(item.getId());
            else
                selectedIds.remove(item.getId());
            // Redraws the row so that its highlight part name follows the check box.
            wndGrid.getDataProvider().refreshItem(item);
            updateToolbar();
        });
        return wndCheckbox;
    }

    private List<T> selected() {
        return items.stream().filter(i -> selectedIds.contains(i.getId())).toList();
    }

    /** Runs a change through the service, then shows the list as stored; selected rules that are left stay so. */
    private void change(Runnable action) {
        action.run();
        reload();
    }

    /** The rules listed. */
    protected List<T> rules() {
        // Subclasses may override this to list other rules; reload and Remove All use what it
        // returns.
        return store.getRules();
    }

    protected void reload() {
        items.clear();
        items.addAll(rules());
        // For example, a selected rule removed by the last action leaves the selection here.
        selectedIds.retainAll(items.stream().map(RuleItem::getId).toList());
        wndGrid.setItems(items);
        wndTotal.setText("Total: " + items.size());
        updateToolbar();
    }

    private void updateToolbar() {
        List<T> selected = selected();
        boolean single = selected.size() == 1;
        // -1 unless exactly one rule is selected, which disables Move Up, since -1 > 0 is false.
        int idx = single ? items.indexOf(selected.getFirst()) : -1;
        wndMenuItemEdit.setEnabled(single);
        wndMenuItemClone.setEnabled(single);
        wndMenuItemRemove.setEnabled(!selected.isEmpty());
        wndMenuItemToggle.setEnabled(!selected.isEmpty());
        wndButtonMoveUp.setEnabled(idx > 0);
        // single is needed because -1 < size - 1 would otherwise be true.
        wndButtonMoveDown.setEnabled(single && idx < items.size() - 1);
    }

    /** Moves the single selected rule one place up (-1) or down (+1); buttons allow only moves inside the list. */
    private void move(int offset) {
        // For a selection at index 2, -1 swaps indexes 1 and 2; the whole reordered list is then
        // saved and read back.
        int idx = items.indexOf(selected().getFirst());
        Collections.swap(items, idx, idx + offset);
        change(() -> store.saveRulesOrder(items));
    }

    private void open(String mode, T item) {
        // Add carries no ruleId, so the form's lookup comes back empty.
        UI.getCurrent().navigate(form, Objects.isNull(item) ? new RouteParameters("mode", mode)
                : new RouteParameters(Map.of("mode", mode, "ruleId", item.getId())));
    }

}
