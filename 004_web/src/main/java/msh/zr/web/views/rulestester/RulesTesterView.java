package msh.zr.web.views.rulestester;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * Test messages and their results are listed here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "rules-tester", layout = MainLayout.class)
@PageTitle("Rules Tester - MSH Zimbra Rules")
@PermitAll
public class RulesTesterView extends VerticalLayout {

	public RulesTesterView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Rules Tester", ZrHelpPage.RULES_TESTER),
				new Span("This page is not available yet."));
	}

}
