/*
 * Builds the License page: a details column filled from the service's current licence, a toolbar
 * that uploads a key file or requests a licence, and a message line for failures. Both toolbar
 * actions go through run, which clears the message, calls the service and either redraws the
 * details from the returned LicenseItem or shows the exception's text. show empties the details
 * column before adding rows, so each call replaces what the last one drew.
 */
package msh.zr.web.views.license;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.UploadHandler;

import jakarta.annotation.security.PermitAll;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.Callable;

import msh.app.lib.license.LicenseType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.LicenseService;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;

/**
 * Shows the licence, imports a licence key file and requests a licence from the licence server.
 */
@Route(value = "license", layout = MainLayout.class)
@PageTitle("License - MSH Zimbra Rules")
@PermitAll
public class LicenseView extends VerticalLayout {

	/**
	 * The theme's error colour variable with a fixed fallback; it colours the failure message, an
	 * invalid status and the mailbox warning.
	 */
	private static final String ERROR = "var(--vaadin-error-color, #d32f2f)";

	/**
	 * Emptied and refilled by show on every call; holds one label and value row per licence field.
	 */
	private final VerticalLayout wndDetails = new VerticalLayout();
	/**
	 * Set to empty at the start of every action, so an earlier error disappears once an action
	 * succeeds.
	 */
	private final Span wndMessage = new Span();

	public LicenseView(LicenseService licenseService) {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		wndDetails.setPadding(false);
		wndDetails.setSpacing(false);
		wndMessage.getStyle().set("color", ERROR);
		// The handler takes the whole file into memory and passes its bytes to the service inside
		// run, so a rejected key shows its reason the same way a failed request does.
		Upload wndUpload = new Upload(UploadHandler.inMemory((metadata, data) -> run(() -> licenseService.uploadLicenseKey(data))));
		// Only one file per upload, and dropping is off, so an upload can start only from the
		// button.
		wndUpload.setMaxFiles(1);
		wndUpload.setDropAllowed(false);
		wndUpload.setUploadButton(new Button("Upload license key...", VaadinIcon.UPLOAD.create()));
		wndUpload.getStyle().set("border", "none").set("padding", "0");
		// Emptying the list after each upload stops the one-file limit from blocking the next
		// upload on the same page.
		wndUpload.addAllFinishedListener(e -> wndUpload.clearFileList());
		Button wndRequest = new Button("Request license", VaadinIcon.KEY.create(), e -> run(licenseService::requestLicense));
		HorizontalLayout wndToolbar = new HorizontalLayout(wndUpload, wndRequest);
		add(OnlineHelpLinks.header("License", ZrHelpPage.LICENSE),
				new ContentColumn("720px", wndDetails, wndToolbar, wndMessage));
		// This first load runs outside run, so an exception from getLicense is not shown in the
		// message line.
		show(licenseService.getLicense());
	}

	// Shows the licence the action returns, or why it failed (an unmet precondition or the server's refusal).
	private void run(Callable<LicenseItem> action) {
		wndMessage.setText("");
		try {
			show(action.call());
		} catch (Exception e) {
			// An exception without a message falls back to its toString, so the line never shows
			// "null".
			wndMessage.setText(Objects.requireNonNullElse(e.getMessage(), e.toString()));
		}
	}

	private void show(LicenseItem l) {
		wndDetails.removeAll();
		// An invalid licence shows its reason after "Invalid: ", and only that case is coloured as
		// an error.
		Span wndStatus = new Span(l.valid() ? "Valid" : "Invalid: " + l.invalidReason());
		if (!l.valid()) {
			wndStatus.getStyle().set("color", ERROR);
		}
		// A null licence type shows as empty text; a DEMO licence also gets a help button on the
		// same row.
		HorizontalLayout wndType = row("License type", new Span(Objects.toString(l.licenseType(), "")));
		if (l.licenseType() == LicenseType.DEMO) {
			wndType.add(OnlineHelpLinks.button(ZrHelpPage.LICENSE_DEMO_MODE));
		}
		// LocalDate.MAX as the expiry shows "Never". A target value of 0 or less shows the type
		// followed by ": no limit", and 50 shows the type followed by ": 50". A null last sync
		// shows "Never"; otherwise it is formatted in the JVM's default time zone.
		wndDetails.add(row("Status", wndStatus),
				row("License ID", text(l.licenseId())),
				wndType,
				row("Expires", text(LocalDate.MAX.equals(l.expiryDate()) ? "Never" : l.expiryDate())),
				row("Licensed to", text(l.licensedTo())),
				row("Application ID", text(l.applicationId())),
				row("Licensed for", text(l.targetType() + ": " + (l.targetValue() > 0 ? l.targetValue() : "no limit"))),
				row("Version limit", text(l.versionMajor() + "." + l.versionMinor() + "." + l.versionPatch())),
				row("Synced mailboxes", text(l.syncedMailboxes())),
				row("Last sync", text(l.lastSyncedAt() == null ? "Never"
						: DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(l.lastSyncedAt().atZone(ZoneId.systemDefault())))));
		// The warning is added only when present, below all the rows.
		if (l.mailboxWarning() != null) {
			Span wndWarning = new Span(l.mailboxWarning());
			wndWarning.getStyle().set("color", ERROR);
			wndDetails.add(wndWarning);
		}
	}

	private static Span text(Object value) {
		// A null value becomes empty text, not "null".
		return new Span(Objects.toString(value, ""));
	}

	private static HorizontalLayout row(String name, Component value) {
		Span wndName = new Span(name);
		// The name is drawn in the secondary colour with a minimum width, so the values line up
		// across rows.
		wndName.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)").set("min-width", "160px");
		HorizontalLayout row = new HorizontalLayout(wndName, value);
		row.setAlignItems(Alignment.CENTER);
		return row;
	}

}
