/*
 * Edits the Zimbra LDAP connection settings as a SettingsForm, and adds Test Connection and Sync
 * Now actions that work on the form's current bean. Testing uses the values on screen without
 * saving them. Syncing saves them first and then reports the sync counts, both in a message and in
 * a span kept under the form.
 */
package msh.zr.web.views.directoryservice;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DirectoryServiceService;
import msh.zr.web.service.DirectoryServiceSyncService;
import msh.zr.web.service.DirectoryServiceSyncService.SyncResult;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.SettingsForm;

/** The Zimbra LDAP connection: saved, tested with the form's values, synced now (after saving). */
@Route(value = "directory-service", layout = MainLayout.class)
@PageTitle("Directory Service - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class DirectoryServiceView extends SettingsForm<DirectoryServiceItem> {

	public DirectoryServiceView(DirectoryServiceService service, DirectoryServiceSyncService syncService) {
		super("Directory Service", ZrHelpPage.DIRECTORY_SERVICE, service.getSettings(), service::saveSettings);
		text("Host", "host");
		// The range limits input to the TCP port numbers 1 to 65535. Leaving the field empty keeps
		// the port null.
		number("Port", "port", 1, 65535);
		text("Bind DN", "bindDn");
		place(new PasswordField("Password")).bind("password");
		text("Discovery base DN", "discoveryBaseDn");
		check("Use SSL (LDAPS)", "useSsl");
		Span wndResult = new Span();
		buttons.add(new Button("Test Connection", e -> run(() -> {
			service.testConnection(binder.getBean());
			return "Connection succeeded.";
		})), new Button("Sync Now", e -> run(() -> {
			// The values are saved first because sync takes no arguments and so cannot be handed
			// the form's values.
			service.saveSettings(binder.getBean());
			SyncResult r = syncService.sync();
			// The text stays on the page after the message, for example "Synced 2 domain(s): 40
			// user(s), 5 group(s), 0 failure(s)".
			wndResult.setText("Synced %d domain(s): %d user(s), %d group(s), %d failure(s)".formatted(
					r.domains(), r.totalUsers(), r.totalGroups(), r.failedDomains()));
			return wndResult.getText();
		})));
		add(wndResult);
	}

}
