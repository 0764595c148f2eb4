/*
 * Lists disclaimer rules through the shared RuleListView, with DisclaimerRuleFormView as the form
 * opened for a rule; all list behaviour comes from the base class.
 */
package msh.zr.web.views.disclaimerrules;

import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DisclaimerRulesService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.RuleListView;

/** The ordered list of disclaimer rules. */
@Route(value = "disclaimer-rules", layout = MainLayout.class)
@PageTitle("Disclaimer Rules - MSH Zimbra Rules")
@PermitAll
public class DisclaimerRulesView extends RuleListView<DisclaimerRuleItem> {

	public DisclaimerRulesView(DisclaimerRulesService service, TemplatesService templates) {
		super("Disclaimer Rules", ZrHelpPage.DISCLAIMER_RULES, service, templates, DisclaimerRuleFormView.class);
	}

}
