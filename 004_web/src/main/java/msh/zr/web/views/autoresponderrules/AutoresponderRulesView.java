package msh.zr.web.views.autoresponderrules;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * Autoresponder rules are edited here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "autoresponder-rules", layout = MainLayout.class)
@PageTitle("Autoresponder Rules - MSH Zimbra Rules")
@PermitAll
public class AutoresponderRulesView extends VerticalLayout {

	public AutoresponderRulesView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Autoresponder Rules", ZrHelpPage.AUTORESPONDER_RULES),
				new Span("This page is not available yet."));
	}

}
