/*
 * An admin-only settings form with two text areas, one for plain-text and one for HTML
 * signature-position patterns, each bound to a list property through a converter that turns lines
 * into a list.
 */
package msh.zr.web.views.signatureposition;

import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.converter.Converter;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;

import msh.app.lib.settings.SignaturePositionPatterns;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.SettingsService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.SettingsForm;

/** Where quoted text starts: regular expressions of each kind, one a line (edited, added, moved as text). */
@Route(value = "signature-position", layout = MainLayout.class)
@PageTitle("Signature Position - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class SignaturePositionView extends SettingsForm<SignaturePositionPatterns> {

	public SignaturePositionView(SettingsService settings) {
		super("Signature Position", ZrHelpPage.SIGNATURE_POSITION, settings.signaturePositions(), settings::save);
		patterns("Plain-text patterns", "text");
		patterns("HTML patterns", "html");
	}

	private void patterns(String label, String property) {
		TextArea wndArea = new TextArea(label);
		wndArea.setHelperText("Java regular expressions, one a line, in the order tried");
		// Text "  a", blank, " b " becomes the list a, b: each line is stripped and blank lines
		// dropped, so a pattern cannot start or end with whitespace; back to text, the list is
		// joined with newlines. The converter always returns ok, so a pattern that is not a valid
		// expression still passes this step.
		place(wndArea).withConverter(Converter.<String, List<String>>from(
				text -> Result.ok(text.lines().map(String::strip).filter(l -> !l.isEmpty()).toList()),
				list -> String.join("\n", list))).bind(property);
	}

}
