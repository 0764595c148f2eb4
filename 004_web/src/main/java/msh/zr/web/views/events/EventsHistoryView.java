/*
 * Lists message events from EventsHistoryService in a searchable grid and opens one event's
 * details when its row is clicked. The grid reads from a ListDataProvider over the items list, and
 * refresh is the only method that changes that list. Entering the route and clearing the search
 * field load with a null filter. Search, Enter and Refresh pass the current text. Each load
 * replaces the list's contents, refreshes the provider, clears the selection and rewrites the
 * total.
 */
package msh.zr.web.views.events;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.theme.lumo.LumoUtility;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.List;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.EventsHistoryService;
import msh.zr.web.views.MainLayout;

@Route(value = "events-history", layout = MainLayout.class)
@PageTitle("Events History - MSH Zimbra Rules")
@PermitAll
public class EventsHistoryView extends VerticalLayout implements BeforeEnterObserver
{
	private final EventsHistoryService service;
	/**
	 * Backing list shared with dataProvider; it is changed in place, so every change must be
	 * followed by dataProvider.refreshAll() or the grid keeps showing old rows.
	 */
	private final List<MessageEventItem> items = new ArrayList<>();
	private final ListDataProvider<MessageEventItem> dataProvider = new ListDataProvider<>(items);
	private final Grid<MessageEventItem> wndGrid = new Grid<>();
	private final TextField wndTextFieldSearch = new TextField();
	private final Span wndTotal = new Span();

	public EventsHistoryView(EventsHistoryService service)
	{
		this.service = service;

		setSizeFull();
		addClassNames(LumoUtility.BoxSizing.BORDER, LumoUtility.Padding.MEDIUM, LumoUtility.Gap.SMALL);

		wndTotal.addClassName(LumoUtility.TextColor.SECONDARY);

		buildGrid();

		add(
			OnlineHelpLinks.header("Events History", ZrHelpPage.EVENTS_HISTORY),
			buildToolbar(),
			wndGrid,
			wndTotal
		);
		// Gives the grid all leftover height, so the search toolbar stays above it and the total
		// below it.
		expand(wndGrid);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event)
	{
		// Reload the unfiltered list on every entry.
		refresh(null);
	}

	// -- Toolbar --

	private HorizontalLayout buildToolbar()
	{
		wndTextFieldSearch.setPlaceholder("MSH-ID / QueueID / From / Subject");
		wndTextFieldSearch.setClearButtonVisible(true);
		// ON_CHANGE fires on blur or Enter rather than on each keystroke, so the blank-check
		// listener below does not reload while the user is typing.
		wndTextFieldSearch.setValueChangeMode(ValueChangeMode.ON_CHANGE);
		wndTextFieldSearch.setWidth("260px");

		Button wndButtonSearch = new Button("Search", VaadinIcon.SEARCH.create());
		wndButtonSearch.addClickListener(e -> refresh(wndTextFieldSearch.getValue()));
		wndTextFieldSearch.addKeyPressListener(Key.ENTER, e -> refresh(wndTextFieldSearch.getValue()));
		// Only a blank value triggers a reload here, so the clear button returns to the unfiltered
		// list. A non-blank value committed by Enter is left to the key listener and does not load
		// twice.
		wndTextFieldSearch.addValueChangeListener(e -> {if (e.getValue() == null || e.getValue().isBlank()) refresh(null);});

		Button wndButtonRefresh = new Button("Refresh", VaadinIcon.REFRESH.create());
		// Unlike beforeEnter, Refresh keeps the typed filter, so it reloads the same search.
		wndButtonRefresh.addClickListener(e -> refresh(wndTextFieldSearch.getValue()));

		HorizontalLayout toolbar = new HorizontalLayout(wndTextFieldSearch, wndButtonSearch, wndButtonRefresh);
		toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		toolbar.setPadding(true);
		toolbar.setSpacing(true);
		return toolbar;
	}

	// -- Grid --

	private void buildGrid()
	{
		wndGrid.addColumn(MessageEventItem::getType).setHeader("Type").setWidth("90px").setFlexGrow(0);
		wndGrid.addColumn(MessageEventItem::getEventTime).setHeader("Date").setAutoWidth(true);
		wndGrid.addColumn(MessageEventItem::getSender).setHeader("From").setAutoWidth(true);
		wndGrid.addColumn(MessageEventItem::getSubject).setHeader("Subject").setAutoWidth(true);
		wndGrid.addColumn(MessageEventItem::getMshId).setHeader("MSH-ID").setAutoWidth(true);
		wndGrid.addColumn(MessageEventItem::getQueueId).setHeader("QueueID").setAutoWidth(true);
		// processTimeMs is an int, so this column never shows an empty cell; a zero time shows as
		// 0.
		wndGrid.addColumn(MessageEventItem::getProcessTimeMs).setHeader("Time (ms)").setTextAlign(ColumnTextAlign.END).setWidth("100px").setFlexGrow(0);
		wndGrid.addColumn(MessageEventItem::getStatus).setHeader("Status").setWidth("110px").setFlexGrow(0);

		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		wndGrid.addClassName("clickable-rows");
		// Any row click navigates away; selection is not used for anything else.
		wndGrid.addItemClickListener(e -> openDetail(e.getItem()));
	}

	private void openDetail(MessageEventItem item)
	{
		// getId returns a Long, so a null id becomes the text "null". The detail view cannot parse
		// that and shows its not-found message.
		UI.getCurrent().navigate(MessageEventDetailView.class,
			new RouteParameters("eventId", String.valueOf(item.getId())));
	}

	// -- Data --

	private void refresh(String filter)
	{
		// Clearing first means a search with no matches leaves an empty grid and "Total: 0" rather
		// than stale rows.
		items.clear();
		items.addAll(service.search(filter));
		dataProvider.refreshAll();
		// Drops any selection that may point at a row no longer in the list.
		wndGrid.deselectAll();
		wndTotal.setText("Total: " + items.size());
	}
}
