package msh.zr.web.views.license;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * The licence is shown and requested here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "license", layout = MainLayout.class)
@PageTitle("License - MSH Zimbra Rules")
@PermitAll
public class LicenseView extends VerticalLayout {

	public LicenseView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("License", ZrHelpPage.LICENSE),
				new Span("This page is not available yet."));
	}

}
