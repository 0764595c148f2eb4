/*
 * Builds a horizontal trail of clickable links and plain-text items through chained calls,
 * inserting a slash separator between neighbouring items.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.router.RouterLink;

/**
 * Lightweight breadcrumb trail. Each segment is either a {@link RouterLink}
 * ({@link #link}) or a dimmed plain text node ({@link #current});
 * segments are separated by a "/".
 */
public class Breadcrumb extends HorizontalLayout {

    /**
     * Items are vertically centred with spacing and no padding, and the small padding classes keep
     * the trail compact above page content.
     */
    public Breadcrumb() {
        setAlignItems(FlexComponent.Alignment.CENTER);
        setSpacing(true);
        setPadding(false);
        addClassNames("px-m", "py-xs");
    }

    public Breadcrumb link(String label, Class<? extends Component> navigationTarget) {
        return link(new RouterLink(label, navigationTarget));
    }

    public Breadcrumb link(String label, Class<? extends Component> navigationTarget, RouteParameters parameters) {
        return link(new RouterLink(label, navigationTarget, parameters));
    }

    /**
     * Returns this so calls can be chained, for example new Breadcrumb().link("Domains",
     * DomainsView.class).current("Detail").
     */
    public Breadcrumb link(RouterLink crumb) {
        append(crumb);
        return this;
    }

    public Breadcrumb current(String label) {
        return current(new Span(label));
    }

    /**
     * Recolours the given span in place, so a span passed in by a caller is changed as well as
     * added.
     */
    public Breadcrumb current(Span crumb) {
        crumb.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        append(crumb);
        return this;
    }

    /**
     * A separator is added only when the layout already has a child, so the first item has no
     * leading slash; link A then current B gives three children: A, "/", B.
     */
    private void append(Component crumb) {
        if (getComponentCount() > 0) {
            add(separator());
        }
        add(crumb);
    }

    /**
     * Creates a new span on each call because one component instance can have only one parent.
     */
    private static Span separator() {
        Span separatorSpan = new Span("/");
        separatorSpan.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        return separatorSpan;
    }
}
