package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * Policy rule groups, their rules, conditions and actions are edited here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "policy-rules", layout = MainLayout.class)
@PageTitle("Policy Rules - MSH Zimbra Rules")
@PermitAll
public class PolicyRulesView extends VerticalLayout {

	public PolicyRulesView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Policy Rules", ZrHelpPage.POLICY_RULES),
				new Span("This page is not available yet."));
	}

}
