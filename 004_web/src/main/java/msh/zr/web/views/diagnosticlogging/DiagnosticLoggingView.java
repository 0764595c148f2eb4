/*
 * Edits the diagnostic logging settings as a SettingsForm bound to the entity that SettingsService
 * provides, saving them through settings::save. It also adds a button that clears the events
 * history independently of the form.
 */
package msh.zr.web.views.diagnosticlogging;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import msh.zr.web.entity.DiagnosticLoggingSettingsEntity;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.EventsHistoryService;
import msh.zr.web.service.SettingsService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.SettingsForm;

/** What the milter logs about messages and for how long; the events history is cleared here. */
@Route(value = "diagnostic-logging", layout = MainLayout.class)
@PageTitle("Diagnostic Logging - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class DiagnosticLoggingView extends SettingsForm<DiagnosticLoggingSettingsEntity> {

	public DiagnosticLoggingView(SettingsService settings, EventsHistoryService events) {
		super("Diagnostic Logging", ZrHelpPage.DIAGNOSTIC_LOGGING, settings.diagnosticLogging(), settings::save);
		check("Enabled", "diagnosticsEnabled");
		// Accepts 0 to 36500 days, where 0 keeps logs without an age limit.
		number("Keep logs (days, 0 = forever)", "logsOld", 0, 36500);
		check("Store only errors", "storeOnlyErrors");
		check("Filter by sender", "filterBySenderEmail");
		text("Sender email", "filterSenderEmail");
		check("Filter by subject", "filterBySubjectWord");
		text("Subject word", "filterSubjectWord");
		check("Dump message bodies", "dumpMessagesEnabled");
		// On confirm, the clear deletes every message event immediately and skips the form's save,
		// so it neither saves nor discards unsaved setting changes. Cancel leaves the history as
		// it is.
		buttons.add(new Button("Clear Events History...", e -> {
			ConfirmDialog wndConfirm = new ConfirmDialog("Clear events history",
					"Delete all message events?", "Clear", c -> {
						events.clearAll();
						notify("Events history cleared.", false);
					});
			wndConfirm.setCancelable(true);
			wndConfirm.setConfirmButtonTheme("error primary");
			wndConfirm.open();
		}));
	}

}
