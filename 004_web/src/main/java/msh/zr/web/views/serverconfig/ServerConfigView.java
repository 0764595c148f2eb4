package msh.zr.web.views.serverconfig;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * The SMTP server for generated messages is set up here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "server-config", layout = MainLayout.class)
@PageTitle("Server Config - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class ServerConfigView extends VerticalLayout {

	public ServerConfigView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Server Config", ZrHelpPage.SERVER_CONFIG),
				new Span("This page is not available yet."));
	}

}
