/*
 * Builds the disclaimer rule form on RuleFormView, putting the template, the position and the
 * duplicate check into the general section. The sensitivity field is bound to
 * noDuplicatesSensitivity and is enabled only while the duplicate check is ticked.
 */
package msh.zr.web.views.disclaimerrules;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.util.Map;

import msh.app.lib.DisclaimerPositionType;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DisclaimerRulesService;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.RuleFormView;

/** A disclaimer rule: its template, top or bottom, and whether a message that already has it is left alone. */
@Route(value = "disclaimer-rules/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Disclaimer Rule - MSH Zimbra Rules")
@PermitAll
public class DisclaimerRuleFormView extends RuleFormView<DisclaimerRuleItem> {

	public DisclaimerRuleFormView(DisclaimerRulesService service, TemplatesService templates,
			PolicyRuleConditionRegistry registry) {
		super("Disclaimer Rule", ZrHelpPage.DISCLAIMER_RULES_DISCLAIMER, DisclaimerRuleItem.class, DisclaimerRuleItem::new,
				service, registry, DisclaimerRulesView.class, "Disclaimer Rules");
		RadioButtonGroup<DisclaimerPositionType> wndPosition = radio("Position", "position", Map.of(
				DisclaimerPositionType.TOP, "Top of the message", DisclaimerPositionType.BOTTOM, "Bottom of the message"));
		Checkbox wndNoDuplicates = new Checkbox("Do not add it again to a message that already contains it");
		// Bound by property name; a new rule starts with the check off.
		binder.bind(wndNoDuplicates, "noDuplicatesEnabled");
		IntegerField wndSensitivity = new IntegerField("Sensitivity (%)");
		wndSensitivity.setMin(1);
		wndSensitivity.setMax(100);
		wndSensitivity.setStepButtonsVisible(true);
		wndSensitivity.setHelperText("The share of the disclaimer's words a message must hold to count as having it.");
		wndNoDuplicates.addValueChangeListener(e -> wndSensitivity.setEnabled(e.getValue()));
		// Missing and out-of-range values get the same message. The range 1 to 100 is checked on
		// the value itself, in addition to the field's min and max. A new rule starts at 90, so a
		// message must hold 90 % of the disclaimer's words to count as already having it.
		binder.forField(wndSensitivity).asRequired("Enter a sensitivity from 1 to 100 %.")
				.withValidator(v -> v >= 1 && v <= 100, "Enter a sensitivity from 1 to 100 %.").bind("noDuplicatesSensitivity");
		general.add(templateField(templates), wndPosition, wndNoDuplicates, wndSensitivity);
	}

}
