/*
 * Builds the application shell for routed views: a navbar with a drawer toggle, a title and, for a
 * signed-in user, a user menu, plus a drawer of grouped side-navigation links. The constructor
 * stores the injected services, works out the version text, and then builds the header and drawer
 * once. After each navigation the four rule badges are recomputed from the rule services, so their
 * counts follow edits made in the rule views. The user menu opens an About dialog, a
 * change-password dialog that validates its fields before calling AppUserService, and a logout
 * action.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.PermitAll;

import java.util.Objects;
import java.util.Optional;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AppUserService;
import msh.zr.web.service.AutoresponderRulesService;
import msh.zr.web.service.DisclaimerRulesService;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.service.SignatureRulesService;
import msh.zr.web.views.accesscontrol.AccessControlView;
import msh.zr.web.views.attachments.AttachmentsView;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;
import msh.zr.web.views.autoresponderrules.AutoresponderRulesView;
import msh.zr.web.views.diagnosticlogging.DiagnosticLoggingView;
import msh.zr.web.views.directoryservice.DirectoryServiceView;
import msh.zr.web.views.disclaimerrules.DisclaimerRuleItem;
import msh.zr.web.views.disclaimerrules.DisclaimerRulesView;
import msh.zr.web.views.domains.DomainsView;
import msh.zr.web.views.events.EventsHistoryView;
import msh.zr.web.views.license.LicenseView;
import msh.zr.web.views.policyrules.PolicyRuleGroupItem;
import msh.zr.web.views.policyrules.PolicyRulesView;
import msh.zr.web.views.rulestester.RulesTesterView;
import msh.zr.web.views.serverconfig.ServerConfigView;
import msh.zr.web.views.signatureposition.SignaturePositionView;
import msh.zr.web.views.signaturerules.SignatureRuleItem;
import msh.zr.web.views.signaturerules.SignatureRulesView;
import msh.zr.web.views.templates.TemplatesView;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Any authenticated user may enter this layout; the admin-only settings entries are filtered
 * separately when the drawer is built.
 */
@PermitAll
public class MainLayout extends AppLayout implements AfterNavigationObserver {

	/**
	 * The injected collaborators are transient, so Java serialization of this component skips
	 * them.
	 */
	private final transient AuthenticationContext authContext;
	private final transient AppUserService appUserService;
	private final transient PolicyRulesService policyRulesService;
	private final transient SignatureRulesService signatureRulesService;
	private final transient DisclaimerRulesService disclaimerRulesService;
	private final transient AutoresponderRulesService autoresponderRulesService;
	/**
	 * Holds the build version, or "development" when no BuildProperties bean exists; it is read
	 * only by the About dialog.
	 */
	private final transient String applicationVersion;

	/**
	 * These badge instances are attached to drawer items once and are never replaced;
	 * updateRuleBadges only rewrites their text, so the drawer and the refresh must share the same
	 * objects.
	 */
	private final Badge wndBadgePolicyRules = new Badge();
	private final Badge wndBadgeSignatureRules = new Badge();
	private final Badge wndBadgeDisclaimerRules = new Badge();
	private final Badge wndBadgeAutoresponderRules = new Badge();

	public MainLayout(
			AuthenticationContext authContext,
			AppUserService appUserService,
			PolicyRulesService policyRulesService,
			SignatureRulesService signatureRulesService,
			DisclaimerRulesService disclaimerRulesService,
			AutoresponderRulesService autoresponderRulesService,
			ObjectProvider<BuildProperties> buildProperties) {
		this.authContext = authContext;
		this.appUserService = appUserService;
		this.policyRulesService = policyRulesService;
		this.signatureRulesService = signatureRulesService;
		this.disclaimerRulesService = disclaimerRulesService;
		this.autoresponderRulesService = autoresponderRulesService;
		// getIfAvailable yields null when the context has no BuildProperties bean, and the
		// Optional chain turns that into the fallback text.
		this.applicationVersion = Optional.ofNullable(buildProperties.getIfAvailable())
				.map(BuildProperties::getVersion).orElse("development");

		// Both builders run after every field is assigned, because createHeader and createDrawer
		// read authContext and createDrawer attaches the badge fields.
		createHeader();
		createDrawer();
	}

	// Shows "active/total" as the badge text
	private static void setBadgeCounts(Badge badge, long active, int total) {
		// With 3 active rules out of 5 the text becomes "3/5"; an empty rule list gives "0/0". The
		// active count is a long because it comes from Stream.count, while the total is a list
		// size.
		badge.setText("%d/%d".formatted(active, total));
	}

	/**
	 * Wraps a plain nav item and puts the given badge after its label, so the badge's text updates
	 * appear next to that link.
	 */
	private static SideNavItem navItemWithBadge(String label,
			Class<? extends Component> view,
			VaadinIcon icon,
			Badge badge) {
		final var item = new SideNavItem(label, view, icon.create());
		item.setSuffixComponent(badge);
		return item;
	}

	/**
	 * Vaadin calls this on the layout after each navigation into a child route, so the badges are
	 * refreshed on every page change and not just once at construction.
	 */
	@Override
	public void afterNavigation(AfterNavigationEvent event) {
		updateRuleBadges();
	}

	/**
	 * Each call queries all four services again; for each, the count of items whose isActive is
	 * true is paired with the list size.
	 */
	private void updateRuleBadges() {
		final var policyGroups = policyRulesService.getGroups();
		setBadgeCounts(wndBadgePolicyRules,
				policyGroups.stream().filter(PolicyRuleGroupItem::isActive).count(),
				policyGroups.size());

		final var signatures = signatureRulesService.getRules();
		setBadgeCounts(wndBadgeSignatureRules,
				signatures.stream().filter(SignatureRuleItem::isActive).count(),
				signatures.size());

		final var disclaimers = disclaimerRulesService.getRules();
		setBadgeCounts(wndBadgeDisclaimerRules,
				disclaimers.stream().filter(DisclaimerRuleItem::isActive).count(),
				disclaimers.size());

		final var autoresponders = autoresponderRulesService.getRules();
		setBadgeCounts(wndBadgeAutoresponderRules,
				autoresponders.stream().filter(AutoresponderRuleItem::isActive).count(),
				autoresponders.size());
	}

	/**
	 * True only when the authenticated principal is a UserDetails holding an authority that equals
	 * "ROLE_ADMIN" exactly; with no authenticated user, or a different principal type, the
	 * Optional is empty and the result is false.
	 */
	private boolean isAdmin() {
		return authContext.getAuthenticatedUser(UserDetails.class)
				.map(user -> user.getAuthorities().stream()
						.anyMatch(a -> "ROLE_ADMIN".equals(a.getAuthority())))
				.orElse(false);
	}

	/**
	 * The title takes the free width via expand, which pushes the user menu, if any, to the right
	 * edge of the navbar.
	 */
	private void createHeader() {
		final var title = new H1("Acme Mailflow");
		title.addClassNames("text-l", "m-0");

		final var header = new HorizontalLayout(new DrawerToggle(), title);
		header.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		header.expand(title);
		header.setWidthFull();
		header.addClassNames("py-0", "px-m");

		// When no UserDetails principal is present, no user menu is added and the header keeps
		// only the toggle and title.
		authContext.getAuthenticatedUser(UserDetails.class)
				.ifPresent(user -> header.add(buildUserMenu(user.getUsername())));

		addToNavbar(header);
	}

	/**
	 * Builds a single top item labelled with the username; its submenu holds the password, About
	 * and logout actions, split by separators.
	 */
	private MenuBar buildUserMenu(String username) {
		final var wndMenuBarUser = new MenuBar();
		wndMenuBarUser.addThemeVariants(MenuBarVariant.LUMO_TERTIARY);

		var root = wndMenuBarUser.addItem(username);
		var subMenu = root.getSubMenu();

		subMenu.addItem("Change Password...", (ComponentEventListener<ClickEvent<MenuItem>>) e -> openChangePasswordDialog(username));
		subMenu.addSeparator();
		subMenu.addItem("About", (ComponentEventListener<ClickEvent<MenuItem>>) e -> openAboutDialog());
		subMenu.addSeparator();
		// Logout is delegated wholly to the Spring Security integration in AuthenticationContext.
		subMenu.addItem("Logout", (ComponentEventListener<ClickEvent<MenuItem>>) e -> authContext.logout());

		return wndMenuBarUser;
	}

	/**
	 * Builds a new dialog on every call and shows the stored version text; both links set target
	 * _blank so they open in a separate browser tab.
	 */
	private void openAboutDialog() {
		final var wndDialog = new Dialog();
		wndDialog.setHeaderTitle("About");
		wndDialog.setWidth("380px");

		final var wndName = new Span("Acme Mailflow");
		wndName.getStyle()
				.set("font-size", "var(--aura-font-size-l, 16px)")
				.set("font-weight", "600");

		final var wndVersion = new Span("Version " + applicationVersion);
		wndVersion.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

		final var wndCompany = new Span("Acme Corp");

		final var wndLinkProduct = new Anchor("https://product.example", "product.example");
		wndLinkProduct.setTarget("_blank");

		final var wndLinkCompany = new Anchor("https://company.example", "company.example");
		wndLinkCompany.setTarget("_blank");

		final var wndContent = new VerticalLayout(wndName, wndVersion, wndCompany, wndLinkProduct, wndLinkCompany);
		wndContent.setPadding(false);
		wndContent.setSpacing(false);
		wndContent.getStyle().set("gap", "4px");
		wndDialog.add(wndContent);

		final var wndButtonClose = new Button("Close", (ComponentEventListener<ClickEvent<Button>>) e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonClose);
		// Adds the online help entry for the intro page to the dialog before it opens.
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.INTRO);
		wndDialog.open();
	}

	/**
	 * The Save listener captures the three fields and the username, and the dialog closes only
	 * when changePassword reports success, so validation messages stay visible on failure.
	 */
	private void openChangePasswordDialog(String username) {
		final var wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Change Password");
		wndDialog.setWidth("420px");

		final var wndPasswordCurrent = new PasswordField("Current password");
		wndPasswordCurrent.setWidthFull();
		final var wndPasswordNew = new PasswordField("New password");
		wndPasswordNew.setWidthFull();
		final var wndPasswordConfirm = new PasswordField("Confirm new password");
		wndPasswordConfirm.setWidthFull();

		final var wndFields = new VerticalLayout(wndPasswordCurrent, wndPasswordNew, wndPasswordConfirm);
		wndFields.setPadding(false);
		wndFields.setSpacing(false);
		wndDialog.add(wndFields);

		final var wndButtonSave = new Button("Save");
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonSave.addClickListener(e -> {
			if (changePassword(username, wndPasswordCurrent, wndPasswordNew, wndPasswordConfirm))
				wndDialog.close();
		});
		final var wndButtonCancel = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>>) e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonSave);
		// The help entry points to the access-control edit page, shared with the user
		// administration screens.
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACCESS_CONTROL_EDIT_AND_REMOVE);
		wndDialog.open();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, marking only that field invalid.
	 * For example, a blank current password together with a mismatched confirmation reports only
	 * the missing current password.
	 */
	private boolean changePassword(String username, PasswordField currentField,
			PasswordField newField, PasswordField confirmField) {
		final var current = currentField.getValue();
		final var newPassword = newField.getValue();
		final var confirm = confirmField.getValue();
		if (Objects.isNull(current) || current.isBlank()) {
			currentField.setInvalid(true);
			currentField.setErrorMessage("Current password is required");
			return false;
		}
		// A blank new password is rejected here, before the match check, so two blank new fields
		// never count as a match.
		if (Objects.isNull(newPassword) || newPassword.isBlank()) {
			newField.setInvalid(true);
			newField.setErrorMessage("New password is required");
			return false;
		}
		// Objects.equals treats two nulls as equal and null against text as unequal, so the
		// comparison never throws.
		if (!Objects.equals(newPassword, confirm)) {
			confirmField.setInvalid(true);
			confirmField.setErrorMessage("Passwords do not match");
			return false;
		}
		// Any false result from the service is shown as a wrong current password on the first
		// field.
		if (!appUserService.changeOwnPassword(username, current, newPassword)) {
			currentField.setInvalid(true);
			currentField.setErrorMessage("Current password is incorrect");
			return false;
		}
		// Shows a success toast for 3000 ms at the bottom-start corner before the caller closes
		// the dialog.
		Notification.show("Password changed.", 3000, Notification.Position.BOTTOM_START)
				.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
		return true;
	}

	/**
	 * Returns a new rule each call because a Vaadin component can have only one parent, and the
	 * drawer needs five separate separators. The top border draws the line.
	 */
	private Hr navSeparator() {
		final var wndSeparator = new Hr();
		wndSeparator.getStyle()
				.set("width", "100%")
				.set("height", "0")
				.set("margin", "0")
				.set("border", "none")
				.set("border-top", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)");
		return wndSeparator;
	}

	/**
	 * Builds six nav groups in fixed order, split by separators. Rules, Content and Settings are
	 * labelled and collapsible, while the top, tools and bottom groups have no label.
	 */
	private void createDrawer() {
		final var wndNavTop = new SideNav();
		wndNavTop.addItem(
			new SideNavItem("Dashboard", DashboardView.class, VaadinIcon.DASHBOARD.create()));

		final var wndNavRules = new SideNav("Rules");
		wndNavRules.setCollapsible(true);
		wndNavRules.addItem(
			navItemWithBadge("Policy Rules", PolicyRulesView.class, VaadinIcon.SHIELD, wndBadgePolicyRules));
		wndNavRules.addItem(
			navItemWithBadge("Signature Rules", SignatureRulesView.class, VaadinIcon.PENCIL, wndBadgeSignatureRules));
		wndNavRules.addItem(
			navItemWithBadge("Disclaimer Rules", DisclaimerRulesView.class, VaadinIcon.SCALE, wndBadgeDisclaimerRules));
		wndNavRules.addItem(
			navItemWithBadge("Autoresponder Rules", AutoresponderRulesView.class, VaadinIcon.REPLY, wndBadgeAutoresponderRules));

		final var wndNavContent = new SideNav("Content");
		wndNavContent.setCollapsible(true);
		wndNavContent.addItem(
			new SideNavItem("Templates", TemplatesView.class, VaadinIcon.FILE_TEXT.create()));
		wndNavContent.addItem(
			new SideNavItem("Attachments", AttachmentsView.class, VaadinIcon.PAPERCLIP.create()));

		final var wndNavTools = new SideNav();
		wndNavTools.addItem(
			new SideNavItem("Rules Tester", RulesTesterView.class, VaadinIcon.FLASK.create()));
		wndNavTools.addItem(
			new SideNavItem("Events History", EventsHistoryView.class, VaadinIcon.TIME_BACKWARD.create()));

		final var wndNavSettings = new SideNav("Settings");
		wndNavSettings.setCollapsible(true);
		// The admin check runs once, when the layout is built, so five extra settings entries
		// appear only for ROLE_ADMIN users; Domains below is shown to every user.
		if (isAdmin()) {
			wndNavSettings.addItem(
				new SideNavItem("Signature Position", SignaturePositionView.class, VaadinIcon.ALIGN_LEFT.create()));
			wndNavSettings.addItem(
				new SideNavItem("Directory Service", DirectoryServiceView.class, VaadinIcon.USERS.create()));
			wndNavSettings.addItem(
				new SideNavItem("Diagnostic Logging", DiagnosticLoggingView.class, VaadinIcon.STETHOSCOPE.create()));
			wndNavSettings.addItem(
				new SideNavItem("Server Config", ServerConfigView.class, VaadinIcon.SERVER.create()));
			wndNavSettings.addItem(
				new SideNavItem("Access Control", AccessControlView.class, VaadinIcon.LOCK.create()));
		}
		wndNavSettings.addItem(
			new SideNavItem("Domains", DomainsView.class, VaadinIcon.GLOBE.create()));

		final var wndNavBottom = new SideNav();
		wndNavBottom.addItem(
			new SideNavItem("License", LicenseView.class, VaadinIcon.DIPLOMA.create()));

		final var wndDrawerLayout = new VerticalLayout(
			wndNavTop, navSeparator(),
			wndNavRules, navSeparator(),
			wndNavContent, navSeparator(),
			wndNavTools, navSeparator(),
			wndNavSettings, navSeparator(),
			wndNavBottom);
		wndDrawerLayout.setPadding(false);
		wndDrawerLayout.setSpacing(true);
		// The top padding equals the button-height variable, with 2.25rem as fallback, so the
		// drawer's first group starts below that offset.
		wndDrawerLayout.getStyle().set("padding-top", "var(--vaadin-button-height, 2.25rem)");

		addToDrawer(wndDrawerLayout);
	}
}
