/*
 * An admin-only settings form for the SMTP host and port, loaded from
 * SettingsService.serverConfig() and written back through settings.save by the SettingsForm base.
 */
package msh.zr.web.views.serverconfig;

import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import msh.zr.web.entity.ServerConfigEntity;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.SettingsService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.SettingsForm;

/** The SMTP server the milter sends generated messages through. */
@Route(value = "server-config", layout = MainLayout.class)
@PageTitle("Server Config - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class ServerConfigView extends SettingsForm<ServerConfigEntity> {

	public ServerConfigView(SettingsService settings) {
		super("Server Config", ZrHelpPage.SERVER_CONFIG, settings.serverConfig(), settings::save);
		text("SMTP host", "smtpHost");
		// The bounds 1 and 65535 passed here are the valid TCP port range.
		number("SMTP port", "smtpPort", 1, 65535);
	}

}
