/*
 * Lists signature rules in a grid backed by an in-memory list, which is reloaded from the rules
 * service each time the route is entered. Row checkboxes fill a set of selected rule ids. That set
 * decides which menu items and move buttons are enabled and which rows get a highlight part name,
 * since the grid's own selection is switched off. Each action updates the service and the local
 * list, then refreshes the data provider. Add, edit and clone navigate to the form view with a
 * mode route parameter.
 */
package msh.zr.web.views.signaturerules;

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
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.SignatureRulesService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;

/*
    Ordered list of signature rules. Edits go through a separate full-page
   SignatureRuleFormView, which the Add, Edit and Clone actions navigate to.
 */
@Route(value = "signature-rules", layout = MainLayout.class)
@PageTitle("Signature Rules - MSH Zimbra Rules")
@PermitAll
public class SignatureRulesView extends VerticalLayout implements BeforeEnterObserver {

    private final SignatureRulesService rulesService;
    private final TemplatesService templatesService;

    /**
     * The data provider wraps this same list, so changes made to it appear after a refresh;
     * assigning a new list would leave the grid on the old one.
     */
    private final List<SignatureRuleItem> items = new ArrayList<>();
    private final ListDataProvider<SignatureRuleItem> dataProvider = new ListDataProvider<>(items);
    private final Grid<SignatureRuleItem> wndGrid = new Grid<>();
    /**
     * Selection is held as rule ids rather than item objects, and selectedItems() maps the ids
     * back to items in the current list.
     */
    private final Set<String> selectedIds = new HashSet<>();

    private final Span wndTotal = new Span();
    private final Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
    private final Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());

    /**
     * Set in buildToolbar(); updateToolbar() uses them directly, so the toolbar must be built
     * before any call to updateToolbar().
     */
    private MenuItem wndMenuItemEdit;
    private MenuItem wndMenuItemClone;
    private MenuItem wndMenuItemRemove;
    private MenuItem wndMenuItemToggle;

    public SignatureRulesView(SignatureRulesService rulesService, TemplatesService templatesService) {
        this.rulesService = rulesService;
        this.templatesService = templatesService;

        setSizeFull();
        addClassNames("box-border", "p-m", "gap-s");
        wndTotal.addClassName("text-secondary");

        add(OnlineHelpLinks.header("Signature Rules", ZrHelpPage.SIGNATURE_RULES), buildToolbar(), wndGrid, wndTotal);
        expand(wndGrid);

        buildGrid();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Rules are reloaded on every entry and the selection is cleared, so no stale ids survive
        // a return from the form view.
        items.clear();
        items.addAll(rulesService.getRules());
        selectedIds.clear();
        dataProvider.refreshAll();
        updateToolbar();
        updateTotal();
    }

    /* ------------------------------ Toolbar ------------------------------ */

    private HorizontalLayout buildToolbar() {
        Button wndButtonAddRule = new Button("Add Rule...", VaadinIcon.PLUS.create());
        wndButtonAddRule.addClickListener(
                e -> UI.getCurrent().navigate(SignatureRuleFormView.class, new RouteParameters("mode", "add")));

        MenuBar wndMenuBarActions = new MenuBar();
        MenuItem actionsRoot = wndMenuBarActions.addItem("Actions");
        SubMenu subMenu = actionsRoot.getSubMenu();
        wndMenuItemEdit = subMenu.addItem("Edit...", e -> editSelected());
        wndMenuItemClone = subMenu.addItem("Clone...", e -> cloneSelected());
        subMenu.addSeparator();
        wndMenuItemRemove = subMenu.addItem("Remove", e -> removeSelected());
        subMenu.addItem("Remove All", e -> removeAllRules());
        subMenu.addSeparator();
        wndMenuItemToggle = subMenu.addItem("Enable / Disable", e -> toggleSelected());
        subMenu.addItem("Enable All", e -> setActiveAll(true));
        subMenu.addItem("Disable All", e -> setActiveAll(false));

        wndButtonMoveUp.addClickListener(e -> moveSelected(-1));
        wndButtonMoveDown.addClickListener(e -> moveSelected(+1));

        // At this point the list is empty, so this leaves Edit, Clone, Remove, Enable / Disable
        // and both move buttons disabled.
        updateToolbar();

        HorizontalLayout toolbar = new HorizontalLayout(
                wndButtonAddRule, wndMenuBarActions, wndButtonMoveUp, wndButtonMoveDown);
        toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        toolbar.setPadding(true);
        return toolbar;
    }

    /* ------------------------------- Grid -------------------------------- */

    private void buildGrid() {
        // The checkbox and Active column references are kept so the click listener can tell which
        // column was clicked.
        Grid.Column<SignatureRuleItem> wndCheckboxColumn = wndGrid.addComponentColumn(this::rowCheckbox)
                .setAutoWidth(true).setFlexGrow(0);
        Grid.Column<SignatureRuleItem> wndActiveColumn = wndGrid.addComponentColumn(this::activeToggle)
                .setHeader("Active").setWidth("90px").setFlexGrow(0);
        wndGrid.addColumn(SignatureRuleItem::getName).setHeader("Rule Name").setAutoWidth(true);
        wndGrid.addColumn(this::templateName).setHeader("Template").setAutoWidth(true);
        wndGrid.setDataProvider(dataProvider);
        wndGrid.setSizeFull();
        // With grid selection off, the row checkboxes are the only way to select rules.
        wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
        wndGrid.addClassName("clickable-rows");
        // Rows whose id is in selectedIds get the "selected-row" part name; this generator runs
        // only when a row is rendered or refreshed.
        wndGrid.setPartNameGenerator(item -> selectedIds.contains(item.getId()) ? "selected-row" : null);

        wndGrid.addItemClickListener(e -> {
            Grid.Column<SignatureRuleItem> column = e.getColumn();
            // Clicks in the checkbox or toggle columns return early, so ticking a box or switching
            // a rule does not open the form.
            if (column == wndCheckboxColumn || column == wndActiveColumn)
                return;
            openDetails(e.getItem());
        });
    }

    private Checkbox rowCheckbox(SignatureRuleItem item) {
        // The checkbox is created again on each render, taking its state from selectedIds.
        Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
        wndCheckbox.addValueChangeListener(e -> {
            if (Boolean.TRUE.equals(e.getValue()))
                selectedIds.add(item.getId());
            else
                selectedIds.remove(item.getId());
            // Re-renders this row so the part name generator updates its highlight.
            dataProvider.refreshItem(item);
            updateToolbar();
        });
        return wndCheckbox;
    }

    private ToggleSwitch activeToggle(SignatureRuleItem item) {
        return new ToggleSwitch(item.isActive(), "Active", active -> setActive(item, active));
    }

    /**
     * The local item is changed before the service call, so later renders show the new state.
     */
    private void setActive(SignatureRuleItem item, boolean active) {
        item.setActive(active);
        rulesService.updateRuleActive(item.getId(), active);
    }

    private void openDetails(SignatureRuleItem item) {
        UI.getCurrent().navigate(SignatureRuleFormView.class,
                new RouteParameters(Map.of("mode", "edit", "ruleId", item.getId())));
    }

    /* ------------------------------ Actions ------------------------------ */

    private List<SignatureRuleItem> selectedItems() {
        // The result follows list order, not the order in which boxes were ticked.
        return items.stream().filter(i -> selectedIds.contains(i.getId())).toList();
    }

    private void updateToolbar() {
        List<SignatureRuleItem> selected = selectedItems();
        boolean single = selected.size() == 1;
        wndMenuItemEdit.setEnabled(single);
        wndMenuItemClone.setEnabled(single);
        wndMenuItemRemove.setEnabled(!selected.isEmpty());
        wndMenuItemToggle.setEnabled(!selected.isEmpty());

        // Example: with three rules and the first one selected, idx is 0, so Move Up is disabled
        // and Move Down is enabled; selecting the third rule does the reverse.
        if (single) {
            int idx = items.indexOf(selected.get(0));
            wndButtonMoveUp.setEnabled(idx > 0);
            wndButtonMoveDown.setEnabled(idx < items.size() - 1);
        }
        else {
            wndButtonMoveUp.setEnabled(false);
            wndButtonMoveDown.setEnabled(false);
        }
    }

    private void updateTotal() {
        wndTotal.setText("Total: " + items.size());
    }

    /* Move the single selected rule one position up/down (-1 / +1). */
    private void moveSelected(int offset) {
        List<SignatureRuleItem> selected = selectedItems();
        if (selected.size() != 1)
            return;
        // Example: with idx 2 and offset -1 the target is 1, and the two rules swap places.
        int idx = items.indexOf(selected.get(0));
        int target = idx + offset;
        // idx is negative only if the item is no longer in the list; a target outside 0..size-1
        // means the rule is already at an end.
        if (idx < 0 || target < 0 || target >= items.size())
            return;
        Collections.swap(items, idx, target);
        // The whole reordered list is passed, so the service receives the full order, not just the
        // two moved rules.
        rulesService.saveRulesOrder(items);
        dataProvider.refreshAll();
        updateToolbar();
    }

    private String templateName(SignatureRuleItem item) {
        // A rule with no template shows an empty cell, while a template id the service cannot find
        // shows "(missing)".
        if (Objects.isNull(item.getTemplateId()))
            return "";
        return templatesService.findById(item.getTemplateId()).map(t -> t.getName()).orElse("(missing)");
    }

    private void editSelected() {
        // The Edit item is enabled only when exactly one rule is selected, so the first selected
        // rule is that rule.
        selectedItems().stream().findFirst().ifPresent(this::openDetails);
    }

    private void cloneSelected() {
        selectedItems().stream().findFirst().ifPresent(item -> UI.getCurrent().navigate(SignatureRuleFormView.class,
                new RouteParameters(Map.of("mode", "clone", "ruleId", item.getId()))));
    }

    private void removeSelected() {
        // Each rule is removed from the service first, and the local list is filtered by the same
        // ids afterwards.
        selectedItems().forEach(item -> rulesService.removeRule(item.getId()));
        items.removeIf(item -> selectedIds.contains(item.getId()));
        selectedIds.clear();
        dataProvider.refreshAll();
        updateToolbar();
        updateTotal();
    }

    private void removeAllRules() {
        rulesService.removeAllRules();
        items.clear();
        selectedIds.clear();
        dataProvider.refreshAll();
        updateToolbar();
        updateTotal();
    }

    private void toggleSelected() {
        // Each selected rule flips on its own, so a mixed selection stays mixed: one active and
        // one inactive rule trade states.
        selectedItems().forEach(item -> setActive(item, !item.isActive()));
        // Refreshing the grid redraws the toggles so they show the flipped values.
        dataProvider.refreshAll();
    }

    private void setActiveAll(boolean active) {
        // One service call sets every rule, and the local items are then set to match it without
        // reloading.
        rulesService.setAllRulesActive(active);
        items.forEach(item -> item.setActive(active));
        dataProvider.refreshAll();
    }
}
