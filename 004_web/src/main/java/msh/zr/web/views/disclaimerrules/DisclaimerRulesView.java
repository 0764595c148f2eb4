package msh.zr.web.views.disclaimerrules;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * Disclaimer rules are edited here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "disclaimer-rules", layout = MainLayout.class)
@PageTitle("Disclaimer Rules - MSH Zimbra Rules")
@PermitAll
public class DisclaimerRulesView extends VerticalLayout {

	public DisclaimerRulesView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Disclaimer Rules", ZrHelpPage.DISCLAIMER_RULES),
				new Span("This page is not available yet."));
	}

}
