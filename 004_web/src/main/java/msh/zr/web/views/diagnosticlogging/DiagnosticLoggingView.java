package msh.zr.web.views.diagnosticlogging;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * The milter's diagnostic logging is set up here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "diagnostic-logging", layout = MainLayout.class)
@PageTitle("Diagnostic Logging - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class DiagnosticLoggingView extends VerticalLayout {

	public DiagnosticLoggingView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Diagnostic Logging", ZrHelpPage.DIAGNOSTIC_LOGGING),
				new Span("This page is not available yet."));
	}

}
