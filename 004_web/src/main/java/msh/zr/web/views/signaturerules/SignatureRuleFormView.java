/*
 * A form for one signature rule built on RuleFormView, whose route carries a mode and an optional
 * rule id. On top of the base form it adds a template picker, a three-way position choice and a
 * regular-expression field, all placed in the general section. Both the position and the
 * expression are bound by property name to the item's positionType and positionValue.
 */
package msh.zr.web.views.signaturerules;

import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.util.Map;

import msh.app.lib.TemplatePositionType;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.SignatureRulesService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.RuleFormView;

/** A signature rule: its template and where the signature goes (top, bottom, or before a regular expression's match). */
@Route(value = "signature-rules/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Signature Rule - MSH Zimbra Rules")
@PermitAll
public class SignatureRuleFormView extends RuleFormView<SignatureRuleItem> {

	public SignatureRuleFormView(SignatureRulesService service, TemplatesService templates,
			PolicyRuleConditionRegistry registry) {
		super("Signature Rule", ZrHelpPage.SIGNATURE_RULES_SIGNATURE, SignatureRuleItem.class, SignatureRuleItem::new,
				service, registry, SignatureRulesView.class, "Signature Rules");
		// Binds the radio to positionType; the map gives each of the three choices its label.
		RadioButtonGroup<TemplatePositionType> wndPosition = radio("Position", "positionType", Map.of(
				TemplatePositionType.TOP, "Top of the message",
				TemplatePositionType.BOTTOM, "Bottom of the message (above the quoted text)",
				TemplatePositionType.REGEX, "Before the first match of this regular expression:"));
		TextField wndExpression = new TextField("Regular expression");
		// Binds the expression field to positionValue and ties its requirement to the REGEX
		// choice, so TOP and BOTTOM leave it optional.
		requiredWhen(wndExpression, "positionValue", wndPosition, TemplatePositionType.REGEX);
		general.add(templateField(templates), wndPosition, wndExpression);
	}

}
