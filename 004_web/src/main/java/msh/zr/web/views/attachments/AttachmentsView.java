package msh.zr.web.views.attachments;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * The attachment library is managed here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "attachments", layout = MainLayout.class)
@PageTitle("Attachments - MSH Zimbra Rules")
@PermitAll
public class AttachmentsView extends VerticalLayout {

	public AttachmentsView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Attachments", ZrHelpPage.ATTACHMENTS),
				new Span("This page is not available yet."));
	}

}
