package msh.zr.web.views.directoryservice;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * The directory service connection and sync are set up here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "directory-service", layout = MainLayout.class)
@PageTitle("Directory Service - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class DirectoryServiceView extends VerticalLayout {

	public DirectoryServiceView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Directory Service", ZrHelpPage.DIRECTORY_SERVICE),
				new Span("This page is not available yet."));
	}

}
