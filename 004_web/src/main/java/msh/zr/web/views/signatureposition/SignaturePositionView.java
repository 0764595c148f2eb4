package msh.zr.web.views.signatureposition;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * The patterns that locate quoted text for signatures are edited here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "signature-position", layout = MainLayout.class)
@PageTitle("Signature Position - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class SignaturePositionView extends VerticalLayout {

	public SignaturePositionView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Signature Position", ZrHelpPage.SIGNATURE_POSITION),
				new Span("This page is not available yet."));
	}

}
