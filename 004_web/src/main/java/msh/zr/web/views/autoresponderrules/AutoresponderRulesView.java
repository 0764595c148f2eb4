/*
 * Lists autoresponder rules through the shared RuleListView. It passes the rules and templates
 * services, and names AutoresponderRuleFormView as the form that opens for a rule. Everything
 * about the list's behaviour comes from the base class.
 */
package msh.zr.web.views.autoresponderrules;

import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AutoresponderRulesService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.RuleListView;

/** The ordered list of autoresponder rules. */
@Route(value = "autoresponder-rules", layout = MainLayout.class)
@PageTitle("Autoresponder Rules - MSH Zimbra Rules")
@PermitAll
public class AutoresponderRulesView extends RuleListView<AutoresponderRuleItem> {

	public AutoresponderRulesView(AutoresponderRulesService service, TemplatesService templates) {
		super("Autoresponder Rules", ZrHelpPage.AUTORESPONDER_RULES, service, templates, AutoresponderRuleFormView.class);
	}

}
