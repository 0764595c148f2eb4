/*
 * Shows one message event, chosen by the numeric eventId route parameter, as a set of tabs. The
 * breadcrumb header is built once in the constructor. beforeEnter clears and refills only wndBody
 * on each navigation, so moving between events reuses the same view. The event is looked up with
 * service.findDetail; a missing, non-numeric or unknown id produces a not-found message instead of
 * tabs. Summary and trace tabs are always added. Each body tab is added only when there is body
 * text or the body is flagged as stored remotely.
 */
package msh.zr.web.views.events;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouterLink;

import jakarta.annotation.security.PermitAll;

import java.util.Objects;
import java.util.Optional;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.EventsHistoryService;
import msh.zr.web.views.MainLayout;

@Route(value = "events-history/:eventId", layout = MainLayout.class)
@PageTitle("Event - MSH Zimbra Rules")
@PermitAll
public class MessageEventDetailView extends VerticalLayout implements BeforeEnterObserver
{
	private final EventsHistoryService service;

	/**
	 * Kept as a field because the header persists across navigations; beforeEnter rewrites its
	 * text for each event.
	 */
	private final Span wndBreadcrumbCurrent = new Span();
	private final VerticalLayout wndBody = new VerticalLayout();

	public MessageEventDetailView(EventsHistoryService service)
	{
		this.service = service;

		setSizeFull();
		setPadding(false);
		setSpacing(false);

		// The header is built once; only the body is refilled per event.
		wndBody.setSizeFull();
		wndBody.setPadding(false);
		wndBody.setSpacing(false);

		add(OnlineHelpLinks.header(buildHeader(), ZrHelpPage.EVENTS_HISTORY), wndBody);
		expand(wndBody);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event)
	{
		// Rebuild the body for the event in the route parameter.
		wndBody.removeAll();

		// All three failures collapse to null: no parameter, a value such as "abc" that is not a
		// long, or an id the service does not find.
		MessageEventDetail detail = parseEventId(event).flatMap(service::findDetail).orElse(null);
		if (detail == null)
		{
			// The breadcrumb is reset here too, otherwise it would still show the previous event's
			// subject.
			wndBreadcrumbCurrent.setText("Event not found");
			wndBody.add(new Span("Event not found."));
			return;
		}

		MessageEventItem summary = detail.summary();
		wndBreadcrumbCurrent.setText(crumbLabel(summary));

		TabSheet wndTabSheet = new TabSheet();
		wndTabSheet.setSizeFull();
		wndTabSheet.add("Summary", buildSummaryTab(summary));
		// Only the trace tab gets a copy button; body tabs are built with withCopy false.
		wndTabSheet.add("Processing trace", buildTextTab(detail.trace(), true));
		addBodyTab(wndTabSheet, "Body before", detail.bodyBefore(), detail.bodyBeforeStoredRemotely());
		addBodyTab(wndTabSheet, "Body after", detail.bodyAfter(), detail.bodyAfterStoredRemotely());

		wndBody.add(wndTabSheet);
		// Lets the tab sheet fill the body's height so the scrolling text tabs get the full page.
		wndBody.expand(wndTabSheet);
	}

	private Optional<Long> parseEventId(BeforeEnterEvent event)
	{
		// NumberFormatException, which Long.parseLong also throws for values beyond the long
		// range, maps to an empty Optional instead of an error. For example, "42" gives 42 and
		// "99999999999999999999" gives not-found.
		return event.getRouteParameters().get("eventId").flatMap(value -> {try {return Optional.of(Long.parseLong(value));}
			catch (NumberFormatException ex) {return Optional.empty();}});
	}

	// -- Header --

	private HorizontalLayout buildHeader()
	{
		// Navigating back re-enters the list view, whose beforeEnter reloads it without a filter.
		RouterLink wndEventsLink = new RouterLink("Events History", EventsHistoryView.class);
		Span wndSeparator = new Span("/");
		// The CSS variable is used when the theme defines it; otherwise the literal fallback
		// colour applies.
		wndSeparator.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
		wndBreadcrumbCurrent.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

		HorizontalLayout header = new HorizontalLayout(wndEventsLink, wndSeparator, wndBreadcrumbCurrent);
		header.setAlignItems(FlexComponent.Alignment.CENTER);
		header.setSpacing(true);
		header.setPadding(true);
		return header;
	}

	// -- Tabs --

	private VerticalLayout buildSummaryTab(MessageEventItem summary)
	{
		VerticalLayout layout = new VerticalLayout();
		layout.setPadding(true);
		layout.setSpacing(false);

		layout.add(field("Time", summary.getEventTime()));
		layout.add(field("Type", summary.getType()));
		layout.add(field("Status", summary.getStatus()));
		// processTimeMs is a primitive int, so it prints as a number and never goes through the
		// empty-string path.
		layout.add(field("Process time (ms)", String.valueOf(summary.getProcessTimeMs())));
		layout.add(field("From", summary.getSender()));
		layout.add(field("Recipients", summary.getRecipients()));
		layout.add(field("Subject", summary.getSubject()));
		layout.add(field("MSH-ID", summary.getMshId()));
		layout.add(field("QueueID", summary.getQueueId()));

		return layout;
	}

	private HorizontalLayout field(String name, String value)
	{
		Span wndName = new Span(name);
		wndName.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)").set("min-width", "160px");
		// Null values from the summary show as an empty span, not as the text "null".
		Span wndValue = new Span(orEmpty(value));

		HorizontalLayout row = new HorizontalLayout(wndName, wndValue);
		row.setSpacing(true);
		return row;
	}

	private void addBodyTab(TabSheet tabs, String title, String body, boolean storedRemotely)
	{
		// Body text takes precedence over the remote flag. A blank body that is not stored
		// remotely gets no tab at all, so an event may show two, three or four tabs.
		if (isNotBlank(body))
		{
			tabs.add(title, buildTextTab(body, false));
		}
		else if (storedRemotely)
		{
			tabs.add(title, buildTextTab("Body stored on the milter host - not reachable from this server.", false));
		}
	}

	private VerticalLayout buildTextTab(String content, boolean withCopy)
	{
		String text = orEmpty(content);

		Pre wndPre = new Pre(text);
		// pre-wrap keeps the text's own line breaks but still wraps lines, and overflow-wrap
		// anywhere breaks long unbroken tokens so they cannot widen the page.
		wndPre.getStyle().set("white-space", "pre-wrap")
			.set("overflow-wrap", "anywhere")
			.set("font-family", "monospace")
			.set("font-size", "var(--aura-font-size-s, 13px)")
			.set("margin", "0");

		VerticalLayout wndScroller = new VerticalLayout(wndPre);
		wndScroller.setPadding(false);
		wndScroller.setSpacing(false);
		wndScroller.setSizeFull();
		// The text scrolls inside this container while the copy bar above it stays in place.
		wndScroller.getStyle().set("overflow", "auto");

		VerticalLayout wndLayout = new VerticalLayout();
		wndLayout.setSizeFull();
		wndLayout.setPadding(false);
		wndLayout.setSpacing(false);

		if (withCopy)
		{
			Button wndButtonCopy = new Button("Copy to clipboard", VaadinIcon.COPY.create());
			// Copies the null-safe text captured when the tab was built, which is the same text
			// the tab shows.
			wndButtonCopy.addClickListener(e -> copyToClipboard(text));

			HorizontalLayout wndBar = new HorizontalLayout(wndButtonCopy);
			wndBar.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
			wndBar.setWidthFull();
			wndBar.setPadding(true);

			wndLayout.add(wndBar);
		}

		wndLayout.add(wndScroller);
		wndLayout.expand(wndScroller);

		return wndLayout;
	}

	private void copyToClipboard(String text)
	{
		// The text goes in as the $0 argument rather than being pasted into the script source, so
		// quotes or newlines in it cannot alter the JavaScript.
		UI.getCurrent().getPage().executeJs("navigator.clipboard.writeText($0)", text);
	}

	// -- Helpers --

	private String crumbLabel(MessageEventItem summary)
	{
		String subject = orEmpty(summary.getSubject());
		// A null or whitespace-only subject such as "  " gives the label "Event".
		return subject.isBlank() ? "Event" : subject;
	}

	private String orEmpty(String value)
	{
		return Optional.ofNullable(value).orElse("");
	}

	private boolean isNotBlank(String value)
	{
		// A null value counts as blank, so a missing body is handled the same as an empty one.
		return Objects.nonNull(value) && !value.isBlank();
	}
}
