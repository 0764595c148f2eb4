/*
 * Adds a groups section above the inherited rule list: a grid of groups with active toggles, and a
 * toolbar to add, rename, remove and reorder them. Selecting a group stores its id in the Vaadin
 * session, retitles the rules section, enables or disables it and reloads the rules, which rules()
 * fetches for that group. Every change saves through the service and then re-lists through groups,
 * selecting the affected group again. The session id survives a trip to the rule form and back,
 * and the form also reads it through group().
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSingleSelectionModel;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinSession;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.RuleListView;
import msh.zr.web.views.ToggleSwitch;
import msh.zr.web.views.templates.TemplatesView;

/** The ordered policy rule groups, and below them the ordered rules of the selected group (kept in the session). */
@Route(value = "policy-rules", layout = MainLayout.class)
@PageTitle("Policy Rules - MSH Zimbra Rules")
@PermitAll
public class PolicyRulesView extends RuleListView<PolicyRuleItem> {

	/**
	 * The session attribute key under which the selected group's id is stored.
	 */
	private static final String GROUP = "policyRuleGroup";
	private final PolicyRulesService service;
	private final Grid<PolicyRuleGroupItem> wndGroups = new Grid<>();
	private final H3 wndRulesTitle = new H3();
	/**
	 * The groups as last listed; move swaps two entries here and then saves the whole order.
	 */
	private List<PolicyRuleGroupItem> groups = List.of();

	public PolicyRulesView(PolicyRulesService service) {
		super("Policy Rules", ZrHelpPage.POLICY_RULES, service, null, PolicyRuleFormView.class);
		this.service = service;
		// The toggle saves a new item with the same id and name and the new state, then lists the
		// groups again.
		wndGroups.addComponentColumn(g -> new ToggleSwitch(g.isActive(), "Active",
				a -> save(new PolicyRuleGroupItem(g.getId(), g.getName(), a)))).setHeader("Active").setWidth("90px").setFlexGrow(0);
		wndGroups.addColumn(PolicyRuleGroupItem::getName).setHeader("Group");
		wndGroups.setHeight("220px");
		((GridSingleSelectionModel<?>) wndGroups.getSelectionModel()).setDeselectAllowed(false);
		wndGroups.addSelectionListener(e -> show(e.getFirstSelectedItem().orElse(null)));
		HorizontalLayout wndToolbar = new HorizontalLayout(
				new Button("Add Group...", VaadinIcon.PLUS.create(), e -> TemplatesView.askName("Add Group", "",
						n -> save(new PolicyRuleGroupItem(UUID.randomUUID().toString(), n, true)))),
				new Button("Rename...", e -> selected(g -> TemplatesView.askName("Rename Group", g.getName(),
						n -> save(new PolicyRuleGroupItem(g.getId(), n, g.isActive()))))),
				new Button("Remove", e -> selected(g -> {
					// After a removal, groups(null) selects the first remaining group, or none.
					ConfirmDialog wndConfirm = new ConfirmDialog("Remove", "Remove the group " + g.getName()
							+ " and its rules?", "Remove", c -> { service.removeGroup(g.getId()); groups(null); }, "Cancel", c -> { });
					wndConfirm.setConfirmButtonTheme("error primary");
					wndConfirm.open();
				})),
				new Button("Move Up", VaadinIcon.ARROW_UP.create(), e -> move(-1)),
				new Button("Move Down", VaadinIcon.ARROW_DOWN.create(), e -> move(1)));
		VerticalLayout wndSection = new VerticalLayout(OnlineHelpLinks.header(new H3("Groups"), ZrHelpPage.POLICY_RULES_GROUPS),
				wndToolbar, wndGroups, wndRulesTitle);
		wndSection.setPadding(false);
		// Index 1 places the section right after the first component the base view added.
		addComponentAtIndex(1, wndSection);
	}

	/** The id of the group whose rules are listed, or null. */
	static String group() {
		// The value is shared by every view of the same session. VaadinSession.getCurrent() is
		// null outside a request or UI access, so this must run inside one.
		return (String) VaadinSession.getCurrent().getAttribute(GROUP);
	}

	@Override
	protected List<PolicyRuleItem> rules() {
		// Without a group, the list is empty and the service is not called.
		return Objects.isNull(group()) ? List.of() : service.getRules(group());
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Restores the selection from the session, which also rewrites the session value, before
		// the inherited handling runs.
		groups(group());
		super.beforeEnter(event);
	}

	/** Lists the groups anew and selects this one, else the first. */
	private void groups(String id) {
		// A mutable copy, because move swaps entries in it.
		groups = new ArrayList<>(service.getGroups());
		wndGroups.setItems(groups);
		// An id that is null or no longer listed falls back to the first group. With no groups
		// there is no selection, so show(null) is called directly.
		groups.stream().filter(g -> g.getId().equals(id)).findFirst().or(() -> groups.stream().findFirst())
				.ifPresentOrElse(wndGroups::select, () -> show(null));
	}

	/** Lists the rules of this group; without a group, rules cannot be added. */
	private void show(PolicyRuleGroupItem g) {
		// The id is written before reload, so rules() reads the new group.
		VaadinSession.getCurrent().setAttribute(GROUP, Objects.isNull(g) ? null : g.getId());
		wndRulesTitle.setText(Objects.isNull(g) ? "Add a group first" : "Rules of " + g.getName());
		// Index 2 is the inherited component that follows the groups section, and it is disabled
		// while there is no group.
		getComponentAt(2).getElement().setEnabled(Objects.nonNull(g));
		reload();
	}

	private void save(PolicyRuleGroupItem g) {
		service.saveGroup(g);
		// Re-lists and selects the saved group, so a newly added group becomes the selected one.
		groups(g.getId());
	}

	private void selected(Consumer<PolicyRuleGroupItem> action) {
		// Runs for at most one group under single selection, and does nothing when none is
		// selected.
		wndGroups.getSelectedItems().forEach(action);
	}

	private void move(int offset) {
		selected(g -> {
			int i = groups.indexOf(g);
			// For [A, B], moving B by -1 gives i = 1 and swaps indexes 1 and 0 to make [B, A]; the
			// whole order is then saved. Moves past either end are skipped.
			if (i + offset >= 0 && i + offset < groups.size()) {
				Collections.swap(groups, i, i + offset);
				service.saveGroupsOrder(groups);
				groups(g.getId());
			}
		});
	}

}
