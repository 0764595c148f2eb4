package msh.zr.web.views.signaturerules;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.MainLayout;

/**
 * A signature rule is added, edited or cloned here. Until that screen is written, the route opens with this note, so no link to it fails.
 */
@Route(value = "signature-rules/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Signature Rule - MSH Zimbra Rules")
@PermitAll
public class SignatureRuleFormView extends VerticalLayout {

	public SignatureRuleFormView() {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		add(OnlineHelpLinks.header("Signature Rule", ZrHelpPage.SIGNATURE_RULES),
				new Span("This page is not available yet."));
	}

}
