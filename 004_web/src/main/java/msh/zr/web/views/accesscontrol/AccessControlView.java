/*
 * Lists login accounts in a grid with single selection and enables the toolbar buttons only while
 * one account is selected. Each change goes to AppUserService, then refresh reloads the accounts,
 * restores the selection by id and updates the total and the toolbar. Refusals from the service
 * come as IllegalStateException and are shown through runRefusable. The add and edit dialogs check
 * the username and the password fields themselves before they call the service.
 */
package msh.zr.web.views.accesscontrol;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Objects;
import java.util.Optional;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AppUserService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;

/**
 * The web admin's login accounts: add, edit (role, enabled, password), enable or disable, and remove. The service
 * refuses to disable, demote or remove the last enabled administrator, and to remove the last account; its
 * message is shown and the list is reloaded.
 */
@Route(value = "access-control", layout = MainLayout.class)
@PageTitle("Access Control - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class AccessControlView extends VerticalLayout implements BeforeEnterObserver {

	/**
	 * transient keeps the service out of the view's serialised form.
	 */
	private final transient AppUserService appUserService;

	private final Grid<AppUserItem> wndGrid = new Grid<>();
	private final Span wndTotal = new Span();
	/**
	 * These three are enabled only while an account is selected; see updateToolbar.
	 */
	private final Button wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
	private final Button wndButtonToggle = new Button("Enable / Disable", VaadinIcon.POWER_OFF.create());
	private final Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());

	public AccessControlView(AppUserService appUserService) {
		this.appUserService = appUserService;

		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		wndTotal.addClassName("text-secondary");

		buildGrid();
		add(OnlineHelpLinks.header("Access Control", ZrHelpPage.ACCESS_CONTROL), buildToolbar(), wndGrid, wndTotal);
		expand(wndGrid);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Runs on every navigation here, so the list always shows the stored accounts.
		refresh();
	}

	/* ------------------------------ Toolbar ------------------------------ */

	private HorizontalLayout buildToolbar() {
		Button wndButtonAdd = new Button("Add User...", VaadinIcon.PLUS.create());
		wndButtonAdd.addClickListener(e -> openAddDialog());
		// With nothing selected these clicks do nothing.
		wndButtonEdit.addClickListener(e -> selected().ifPresent(this::openEditDialog));
		// Flips the selected account's stored state, as the row switch does.
		wndButtonToggle.addClickListener(e -> selected().ifPresent(item -> setEnabled(item, !item.isEnabled())));
		wndButtonRemove.addClickListener(e -> selected().ifPresent(this::confirmRemove));

		HorizontalLayout toolbar = new HorizontalLayout(wndButtonAdd, wndButtonEdit, wndButtonToggle, wndButtonRemove);
		toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		toolbar.setPadding(true);
		return toolbar;
	}

	private void updateToolbar() {
		boolean hasSelection = selected().isPresent();
		wndButtonEdit.setEnabled(hasSelection);
		wndButtonToggle.setEnabled(hasSelection);
		wndButtonRemove.setEnabled(hasSelection);
	}

	/* ------------------------------- Grid -------------------------------- */

	private void buildGrid() {
		wndGrid.addColumn(AppUserItem::getUsername).setHeader("Username").setAutoWidth(true);
		wndGrid.addColumn(item -> roleLabel(item.getRole())).setHeader("Role").setAutoWidth(true);
		// ToggleSwitch reports only user flips, so the refresh that redraws this cell does not
		// call setEnabled again.
		wndGrid.addComponentColumn(item -> new ToggleSwitch(item.isEnabled(), "Enabled", enabled -> setEnabled(item, enabled)))
				.setHeader("Enabled").setWidth("100px").setFlexGrow(0);
		// The selection listener keeps the toolbar in step with the selected row.
		wndGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
		wndGrid.setSizeFull();
		wndGrid.addSelectionListener(e -> updateToolbar());
		wndGrid.addItemDoubleClickListener(e -> openEditDialog(e.getItem()));
	}

	private Optional<AppUserItem> selected() {
		// With single selection there is at most one item.
		return wndGrid.getSelectedItems().stream().findFirst();
	}

	/**
	 * Reloads the accounts and keeps the selection on the same account, if it still exists.
	 */
	private void refresh() {
		// The id is read before setItems replaces the rows, then matched against the new list. A
		// null id, when nothing is selected, matches no account.
		String selectedId = selected().map(AppUserItem::getId).orElse(null);
		var users = appUserService.getUsers();
		wndGrid.setItems(users);
		// An account that no longer exists leaves the grid with nothing selected.
		users.stream().filter(u -> u.getId().equals(selectedId)).findFirst().ifPresent(wndGrid::select);
		wndTotal.setText("Total: " + users.size());
		updateToolbar();
	}

	/* ------------------------------ Actions ------------------------------ */

	private void setEnabled(AppUserItem item, boolean enabled) {
		// On a refusal the reload puts the switch back to the stored state.
		runRefusable(() -> appUserService.updateEnabled(item.getId(), enabled));
		// Runs after a success too, so the grid and switch show what the service stored.
		refresh();
	}

	private void confirmRemove(AppUserItem item) {
		ConfirmDialog wndConfirm = new ConfirmDialog();
		wndConfirm.setHeader("Remove user");
		wndConfirm.setText("Remove the user \"%s\"?".formatted(item.getUsername()));
		wndConfirm.setCancelable(true);
		wndConfirm.setConfirmText("Remove");
		wndConfirm.setConfirmButtonTheme("error primary");
		wndConfirm.addConfirmListener(e -> {
			// Deselects only after a removal; after a refusal the account stays selected.
			if (runRefusable(() -> appUserService.removeUser(item.getId())))
				wndGrid.deselectAll();
			refresh();
		});
		wndConfirm.open();
	}

	/**
	 * Runs a service call that may be refused; a refusal is shown to the user.
	 *
	 * @return true when the call went through
	 */
	private boolean runRefusable(Runnable call) {
		// Only IllegalStateException counts as a refusal; other exceptions pass to the caller.
		try {
			call.run();
			return true;
		} catch (IllegalStateException ex) {
			showError(ex.getMessage());
			return false;
		}
	}

	/* ------------------------------ Dialogs ------------------------------ */

	private void openAddDialog() {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Add User");
		wndDialog.setWidth("420px");

		TextField wndTextFieldUsername = new TextField("Username");
		wndTextFieldUsername.setWidthFull();
		PasswordField wndPasswordField = new PasswordField("Password");
		wndPasswordField.setWidthFull();
		PasswordField wndPasswordConfirm = new PasswordField("Confirm password");
		wndPasswordConfirm.setWidthFull();
		// New accounts start as plain users and are enabled.
		Select<String> wndSelectRole = roleSelect(AppUserService.ROLE_USER);
		Checkbox wndCheckboxEnabled = new Checkbox("Enabled", true);

		VerticalLayout wndFields = new VerticalLayout(wndTextFieldUsername, wndPasswordField, wndPasswordConfirm,
				wndSelectRole, wndCheckboxEnabled);
		wndFields.setPadding(false);
		wndFields.setSpacing(false);
		wndDialog.add(wndFields);

		Button wndButtonSave = new Button("Add");
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonSave.addClickListener(e -> {
			// A null value counts as empty, and spaces are trimmed, so " bob " is checked and
			// added as "bob".
			String username = Objects.requireNonNullElse(wndTextFieldUsername.getValue(), "").trim();
			if (username.isEmpty()) {
				markInvalid(wndTextFieldUsername, "Username is required");
				return;
			}
			// A taken name is refused before the passwords are looked at.
			if (appUserService.usernameExists(username)) {
				markInvalid(wndTextFieldUsername, "A user with this name already exists");
				return;
			}
			if (!checkNewPassword(wndPasswordField, wndPasswordConfirm, true))
				return;
			// The password is passed exactly as typed, without trimming.
			appUserService.addUser(username, wndPasswordField.getValue(), wndSelectRole.getValue(),
					wndCheckboxEnabled.getValue());
			wndDialog.close();
			refresh();
			showSuccess("User \"%s\" added.".formatted(username));
		});
		Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonSave);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACCESS_CONTROL_ADD_USER);
		wndDialog.open();
		// Focus is set after open, so typing starts in the username.
		wndTextFieldUsername.focus();
	}

	private void openEditDialog(AppUserItem item) {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Edit User");
		wndDialog.setWidth("420px");

		TextField wndTextFieldUsername = new TextField("Username");
		wndTextFieldUsername.setWidthFull();
		wndTextFieldUsername.setValue(item.getUsername());
		// The username is shown but cannot be changed here.
		wndTextFieldUsername.setReadOnly(true);
		Select<String> wndSelectRole = roleSelect(item.getRole());
		Checkbox wndCheckboxEnabled = new Checkbox("Enabled", item.isEnabled());
		PasswordField wndPasswordField = new PasswordField("New password");
		wndPasswordField.setWidthFull();
		wndPasswordField.setHelperText("Leave empty to keep the current password");
		PasswordField wndPasswordConfirm = new PasswordField("Confirm new password");
		wndPasswordConfirm.setWidthFull();

		VerticalLayout wndFields = new VerticalLayout(wndTextFieldUsername, wndSelectRole, wndCheckboxEnabled,
				wndPasswordField, wndPasswordConfirm);
		wndFields.setPadding(false);
		wndFields.setSpacing(false);
		wndDialog.add(wndFields);

		Button wndButtonSave = new Button("Save");
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonSave.addClickListener(e -> {
			// An empty new password passes this check, with no confirmation needed.
			if (!checkNewPassword(wndPasswordField, wndPasswordConfirm, false))
				return;
			// On a refusal the dialog stays open, so the user can choose differently.
			if (runRefusable(() -> appUserService.updateUser(item.getId(), wndSelectRole.getValue(),
					wndCheckboxEnabled.getValue(), wndPasswordField.getValue()))) {
				// Runs only when the service accepted the change.
				wndDialog.close();
				refresh();
				showSuccess("User \"%s\" saved.".formatted(item.getUsername()));
			}
		});
		Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonSave);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACCESS_CONTROL_EDIT_AND_REMOVE);
		wndDialog.open();
	}

	/**
	 * A password must be given (when required) and confirmed exactly; an optional one may be left empty, which
	 * keeps the current password.
	 */
	private boolean checkNewPassword(PasswordField passwordField, PasswordField confirmField, boolean required) {
		String password = passwordField.getValue();
		// A password of spaces only counts as blank: it is refused when required and passes
		// without confirmation when optional.
		boolean blank = Objects.isNull(password) || password.isBlank();
		if (blank && required) {
			markInvalid(passwordField, "Password is required");
			return false;
		}
		// The comparison is exact, so a difference in case or spaces is refused.
		if (!blank && !Objects.equals(password, confirmField.getValue())) {
			markInvalid(confirmField, "Passwords do not match");
			return false;
		}
		return true;
	}

	private static Select<String> roleSelect(String role) {
		Select<String> wndSelectRole = new Select<>();
		wndSelectRole.setLabel("Role");
		wndSelectRole.setWidthFull();
		wndSelectRole.setItems(AppUserService.ROLE_ADMIN, AppUserService.ROLE_USER);
		wndSelectRole.setItemLabelGenerator(AccessControlView::roleLabel);
		// Any role other than ROLE_USER starts the choice on administrator.
		wndSelectRole.setValue(AppUserService.ROLE_USER.equals(role) ? AppUserService.ROLE_USER : AppUserService.ROLE_ADMIN);
		return wndSelectRole;
	}

	private static String roleLabel(String role) {
		// Only ROLE_ADMIN reads as "Administrator"; any other value reads as "User".
		return AppUserService.ROLE_ADMIN.equals(role) ? "Administrator" : "User";
	}

	private static void markInvalid(TextField field, String message) {
		field.setErrorMessage(message);
		// The message is set first, so it appears as soon as the field is marked invalid.
		field.setInvalid(true);
	}

	private static void markInvalid(PasswordField field, String message) {
		field.setErrorMessage(message);
		field.setInvalid(true);
	}

	private static void showError(String message) {
		// Errors stay for five seconds in the middle of the page; successes stay for three seconds
		// at the bottom.
		Notification.show(message, 5000, Notification.Position.MIDDLE)
				.addThemeVariants(NotificationVariant.LUMO_ERROR);
	}

	private static void showSuccess(String message) {
		Notification.show(message, 3000, Notification.Position.BOTTOM_START)
				.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
	}

}
