/*
 * Shows the application name, a login form and a help button, centred on the page. Before each
 * navigation to the page, beforeEnter sets the form's error state from the URL, so the error
 * appears only after a failed attempt redirects back here.
 */
package msh.zr.web.views.login;

import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.login.LoginForm;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import msh.zr.core.ZrApp;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;

/**
 * The login page; the form posts to Spring Security's login processing, which comes back here with "?error" when
 * the name or password is wrong or the account is disabled.
 */
@Route(value = "login", autoLayout = false)
@PageTitle("Log In - MSH Zimbra Rules")
@AnonymousAllowed
public class LoginView extends VerticalLayout implements BeforeEnterObserver {

	private final LoginForm wndLoginForm = new LoginForm();

	public LoginView() {
		setSizeFull();
		setAlignItems(FlexComponent.Alignment.CENTER);
		setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);

		// Setting an action makes the form submit as a plain HTML form to this relative URL, not
		// through a server-side event.
		wndLoginForm.setAction("login");
		// There is no password-reset flow, so the button is hidden.
		wndLoginForm.setForgotPasswordButtonVisible(false);

		var wndTitle = new H1(ZrApp.APP_NAME);
		wndTitle.getStyle().set("font-size", "var(--lumo-font-size-xxl, 1.75rem)").set("margin", "0");

		add(wndTitle, wndLoginForm, OnlineHelpLinks.button(ZrHelpPage.LOG_IN));
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Only the presence of the "error" key counts, so "?error" with no value sets the error,
		// and a URL without the key clears it.
		wndLoginForm.setError(event.getLocation().getQueryParameters().getParameters().containsKey("error"));
	}

}
