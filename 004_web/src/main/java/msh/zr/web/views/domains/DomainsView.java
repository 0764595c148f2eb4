package msh.zr.web.views.domains;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * Synced domains with their users and groups are listed here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "domains", layout = MainLayout.class)
@PageTitle("Domains - MSH Zimbra Rules")
@PermitAll
public class DomainsView extends VerticalLayout {

	public DomainsView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Domains", ZrHelpPage.DOMAINS),
				new Span("This page is not available yet."));
	}

}
