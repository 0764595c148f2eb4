/*
 * Shows the landing dashboard as a wrapping row of summary cards, each with a count from
 * DashboardService and a click target that opens the matching view. The cards are rebuilt on every
 * navigation into the view, so the numbers are read fresh on each visit rather than once at
 * construction. The four rule cards add an active and inactive breakdown line. An extra
 * application-users card is added only when the signed-in user holds ROLE_ADMIN.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.PermitAll;

import java.util.Objects;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DashboardService;
import msh.zr.web.service.DashboardSummary;
import msh.zr.web.views.accesscontrol.AccessControlView;
import msh.zr.web.views.autoresponderrules.AutoresponderRulesView;
import msh.zr.web.views.disclaimerrules.DisclaimerRulesView;
import msh.zr.web.views.domains.DomainsView;
import msh.zr.web.views.policyrules.PolicyRulesView;
import msh.zr.web.views.signaturerules.SignatureRulesView;
import msh.zr.web.views.templates.TemplatesView;

import org.springframework.security.core.userdetails.UserDetails;

@Route(value = "", layout = MainLayout.class)
@PageTitle("Dashboard - MSH Zimbra Rules")
@PermitAll
public class DashboardView extends VerticalLayout implements BeforeEnterObserver {

    private final DashboardService dashboardService;
    /**
     * Marked transient so the field is skipped when the view is serialized.
     */
    private final transient AuthenticationContext authContext;
    /**
     * A single container is kept for the view's lifetime; refresh empties and refills it rather
     * than replacing it.
     */
    private final FlexLayout cards = new FlexLayout();

    public DashboardView(DashboardService dashboardService,
                         AuthenticationContext authContext) {
        this.dashboardService = dashboardService;
        this.authContext = authContext;
        setSizeFull();
        addClassNames("box-border", "p-m", "gap-m");
        cards.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        cards.setWidthFull();
        cards.getStyle().set("gap", "1rem");
        // The header and the card container are added once here, and later visits change only the
        // container's children.
        add(OnlineHelpLinks.header("Dashboard", ZrHelpPage.DASHBOARD), cards);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        refresh();
    }

    private void refresh() {
        // Clearing first stops cards from repeated visits piling up next to the earlier set.
        cards.removeAll();
        DashboardSummary summary = dashboardService.getSummary();
        // Cards appear in this order; the domain, directory-user and directory-group cards all
        // open DomainsView, and only the rule cards get a breakdown line.
        cards.add(
                card("Policy rules", summary.policyRules(), activeSub(summary.policyRulesActive(), summary.policyRules()), PolicyRulesView.class),
                card("Signature rules", summary.signatureRules(), activeSub(summary.signatureRulesActive(), summary.signatureRules()), SignatureRulesView.class),
                card("Disclaimer rules", summary.disclaimerRules(), activeSub(summary.disclaimerRulesActive(), summary.disclaimerRules()), DisclaimerRulesView.class),
                card("Autoresponder rules", summary.autoresponderRules(), activeSub(summary.autoresponderRulesActive(), summary.autoresponderRules()), AutoresponderRulesView.class),
                card("Templates", summary.templates(), null, TemplatesView.class),
                card("Domains", summary.domains(), null, DomainsView.class),
                card("Directory users", summary.directoryUsers(), null, DomainsView.class),
                card("Directory groups", summary.directoryGroups(), null, DomainsView.class)
        );
        // Checked on each refresh, so the admin card follows the user's current authorities.
        if (isAdmin()) {
            cards.add(card("Application users", summary.applicationUsers(), null, AccessControlView.class));
        }
    }

    /**
     * With no authenticated UserDetails the Optional is empty and the result is false; otherwise
     * the check is an exact, case-sensitive match on the authority string "ROLE_ADMIN".
     */
    private boolean isAdmin() {
        return authContext.getAuthenticatedUser(UserDetails.class)
                .map(user -> user.getAuthorities().stream()
                        .anyMatch(authority -> "ROLE_ADMIN".equals(authority.getAuthority())))
                .orElse(false);
    }

    /**
     * The inactive count is derived as total minus active; for example active 3 and total 5 give
     * "3 active, 2 inactive".
     */
    private String activeSub(int active, int total) {
        return "%d active, %d inactive".formatted(active, total - active);
    }

    /**
     * Assembles one card: an uppercase label, a large number, an optional third line and a click
     * handler that navigates to target.
     */
    private Component card(String label,
                           int value,
                           String sub,
                           Class<? extends Component> target) {
        Span labelSpan = new Span(label);
        labelSpan.getStyle()
                .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                .set("font-size", "var(--aura-font-size-s, 13px)")
                .set("font-weight", "500")
                .set("text-transform", "uppercase")
                .set("letter-spacing", "0.04em");

        Span valueSpan = new Span(String.valueOf(value));
        valueSpan.getStyle()
                .set("font-size", "2.5rem")
                .set("font-weight", "600")
                .set("line-height", "1.1");

        // Built-in padding and spacing are switched off so the inline padding and gap styles below
        // set the spacing instead.
        VerticalLayout card = new VerticalLayout(labelSpan, valueSpan);
        card.setPadding(false);
        card.setSpacing(false);
        card.setWidth("220px");
        card.setMinHeight("128px");
        card.getStyle()
                .set("padding", "1.25rem")
                .set("gap", "0.5rem")
                .set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)")
                .set("border-radius", "var(--vaadin-radius-l, 12px)")
                .set("box-shadow", "var(--aura-shadow-xs, 0 1px 2px rgba(0, 0, 0, 0.05))")
                .set("cursor", "pointer");

        // A null sub adds no third line, which is how the template, domain, directory and
        // application-user cards come out with only a label and a number.
        if (!Objects.isNull(sub)) {
            Span subSpan = new Span(sub);
            subSpan.getStyle()
                    .set("font-size", "var(--aura-font-size-s, 13px)")
                    .set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
            card.add(subSpan);
        }

        // The listener is attached to the whole card element, so a click anywhere on it navigates,
        // using the UI current when the click is handled.
        card.getElement().addEventListener("click",
                e -> UI.getCurrent().navigate(target));
        return card;
    }
}
