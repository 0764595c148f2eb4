/*
 * Builds links from the admin UI to the online documentation and wraps them in Vaadin components.
 * url() joins the base address, the docs prefix, the application version and a ZrHelpPage path,
 * then adds the page anchor as a fragment. button() puts that link behind an icon button, and
 * header() and addToDialog() place that button in a title row or in a dialog footer. The base
 * address comes from a static override when one is set. Otherwise it follows the current Vaadin
 * deployment's production flag, or productionModeFallback when no Vaadin service is current.
 */
package msh.zr.web.help;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.AnchorTarget;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.server.VaadinService;

import java.util.Objects;
import java.util.Optional;

import lombok.Setter;
import lombok.experimental.UtilityClass;

import msh.zr.core.ZrApp;

@UtilityClass
public class OnlineHelpLinks {

    /**
     * Picked when no override is set and production mode is on; the development address is picked
     * otherwise.
     */
    public static final String PRODUCTION_BASE_URL = "https://www.docs-portal.example";
    public static final String DEVELOPMENT_BASE_URL = "http://localhost:3000";

    private static final String DOCS_PREFIX = "docs";
    private static final String HELP_CLASS_NAME = "online-help";

    /**
     * Static, so one value serves every session; null or blank means unset, and one trailing slash
     * is dropped before use.
     */
    @Setter
    private static String baseUrlOverride;

    /**
     * Read only when VaadinService.getCurrent() is null; it defaults to false, which selects the
     * development address.
     */
    @Setter
    private static boolean productionModeFallback;

    public static String url(ZrHelpPage page) {
        var url = "%s/%s/%s/%s/"
                .formatted(baseUrl(), DOCS_PREFIX, ZrApp.version().toString(2), page.getPath());
        // For LICENSE_DEMO_MODE this appends #demo-mode after admin-panel/license/. Pages built
        // with one argument have a null anchor and get no fragment.
        return Objects.isNull(page.getAnchor())
                ? url
                : url + "#" + page.getAnchor();
    }

    public static Component button(ZrHelpPage page) {
        var wndButtonHelp = new Button(VaadinIcon.QUESTION_CIRCLE_O.create());
        wndButtonHelp.addThemeVariants(
                ButtonVariant.LUMO_TERTIARY,
                ButtonVariant.LUMO_ICON);
        wndButtonHelp.setAriaLabel("Help");
        Tooltip.forComponent(wndButtonHelp).setText("Help");

        var wndAnchorHelp = new Anchor(url(page));
        // Opens the docs in a new browsing context, so the admin page stays where it was.
        wndAnchorHelp.setTarget(AnchorTarget.BLANK);
        wndAnchorHelp.addClassName(HELP_CLASS_NAME);
        wndAnchorHelp.add(wndButtonHelp);

        return wndAnchorHelp;
    }

    public static HorizontalLayout header(String title, ZrHelpPage page) {
        return header(new H2(title), page);
    }

    public static HorizontalLayout header(Component wndTitle, ZrHelpPage page) {
        var wndHeader = new HorizontalLayout(wndTitle, button(page));
        wndHeader.setWidthFull();
        wndHeader.setPadding(false);
        wndHeader.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        wndHeader.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        return wndHeader;
    }

    public static void addToDialog(Dialog wndDialog, ZrHelpPage page) {
        var wndHelp = button(page);
        // The auto end margin pushes the other footer items away from the help button, which is
        // inserted first.
        wndHelp.getStyle().set("margin-inline-end", "auto");
        wndDialog.getFooter().addComponentAsFirst(wndHelp);
    }

    private static String baseUrl() {
        if (Objects.nonNull(baseUrlOverride) && !baseUrlOverride.isBlank()) {
            return stripTrailingSlash(baseUrlOverride);
        }
        return isProductionMode()
                ? PRODUCTION_BASE_URL
                : DEVELOPMENT_BASE_URL;
    }

    private static boolean isProductionMode() {
        return Optional.ofNullable(VaadinService.getCurrent())
                .map(service -> service.getDeploymentConfiguration().isProductionMode())
                .orElse(productionModeFallback);
    }

    /**
     * Removes at most one slash, so a value ending in two slashes keeps one.
     */
    private static String stripTrailingSlash(String url) {
        return url.endsWith("/")
                ? url.substring(0, url.length() - 1)
                : url;
    }

}
