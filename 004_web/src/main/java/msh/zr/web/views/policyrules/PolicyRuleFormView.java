/*
 * Extends the shared rule form with what only policy rules have: a stop-processing checkbox on the
 * general tab and an Actions tab. A new item takes its group id from the group selected in the
 * list view, which is kept in the session. Actions are not bound by the binder; read copies them
 * from the item into the editor, and write copies the editor's list back.
 */
package msh.zr.web.views.policyrules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.RuleFormView;

/** A policy rule of the selected group: whether the next rules run after it, and its actions. */
@Route(value = "policy-rules/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Policy Rule - MSH Zimbra Rules")
@PermitAll
public class PolicyRuleFormView extends RuleFormView<PolicyRuleItem> {

	private final ActionsEditor actions;

	public PolicyRuleFormView(PolicyRulesService service, TemplatesService templates, AttachmentsService attachments,
			PolicyRuleConditionRegistry registry, ObjectMapper mapper) {
		// The supplier makes new items; the group id is null when no group is selected in the
		// session.
		super("Policy Rule", ZrHelpPage.POLICY_RULES, PolicyRuleItem.class, () -> {
			PolicyRuleItem item = new PolicyRuleItem();
			item.setGroupId(PolicyRulesView.group());
			return item;
		}, service, registry, PolicyRulesView.class, "Policy Rules");
		Checkbox wndStop = new Checkbox("Stop processing the next rules when this rule applies");
		// The binding is by property name, so the string must match the item's property.
		binder.bind(wndStop, "stopProcessing");
		general.add(new HorizontalLayout(wndStop, OnlineHelpLinks.button(ZrHelpPage.POLICY_RULES_NEXT)));
		actions = new ActionsEditor(mapper, templates, attachments);
		addTab("Actions", actions);
	}

	@Override
	protected void read(PolicyRuleItem item) {
		// The editor takes the item's action objects but not its list.
		actions.setItems(item.getActions());
	}

	@Override
	protected void write(PolicyRuleItem item) {
		// Stores a copy of the editor's list, in its current order.
		item.setActions(actions.getItems());
	}

}
