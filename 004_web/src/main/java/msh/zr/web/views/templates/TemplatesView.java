package msh.zr.web.views.templates;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * Templates are edited here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "templates", layout = MainLayout.class)
@PageTitle("Templates - MSH Zimbra Rules")
@PermitAll
public class TemplatesView extends VerticalLayout {

	public TemplatesView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Templates", ZrHelpPage.TEMPLATES),
				new Span("This page is not available yet."));
	}

}
