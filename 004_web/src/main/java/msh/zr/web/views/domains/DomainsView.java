/*
 * Shows the synced domains in a grid. When a domain is selected, two side-by-side grids fill with
 * its users and groups from their services. The domain list is loaded once in the constructor. The
 * user and group grids are filled only by the selection listener, so they start empty.
 */
package msh.zr.web.views.domains;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.DomainSummary;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.MainLayout;

/** The synced domains, and the users and groups of the one selected. */
@Route(value = "domains", layout = MainLayout.class)
@PageTitle("Domains - MSH Zimbra Rules")
@PermitAll
public class DomainsView extends VerticalLayout {

	public DomainsView(DomainAttributesService domains, UserAttributesService users, GroupAttributesService groups) {
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		Grid<DomainSummary> wndGrid = new Grid<>();
		wndGrid.addColumn(DomainSummary::name).setHeader("Domain");
		wndGrid.addColumn(DomainSummary::baseDn).setHeader("Base DN");
		// Both search bases share one column, joined by " | ".
		wndGrid.addColumn(d -> d.userSearchBase() + " | " + d.groupSearchBase()).setHeader("User | group search base");
		wndGrid.addColumn(DomainSummary::userCount).setHeader("Users");
		wndGrid.addColumn(DomainSummary::groupCount).setHeader("Groups");
		// A domain that has never been synced shows "Never". Otherwise the instant is shown in the
		// server's default time zone as year-month-day with 24-hour time.
		wndGrid.addColumn(d -> d.lastSyncedAt() == null ? "Never"
				: DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(d.lastSyncedAt().atZone(ZoneId.systemDefault()))).setHeader("Last sync");
		wndGrid.setItems(domains.listSummaries());
		// The domain grid grows to fit all its rows instead of scrolling.
		wndGrid.setAllRowsVisible(true);

		Grid<UserAttributes> wndUsers = new Grid<>();
		wndUsers.addColumn(UserAttributes::email).setHeader("User");
		wndUsers.addColumn(UserAttributes::displayName).setHeader("Name");
		wndUsers.addColumn(UserAttributes::jobTitle).setHeader("Title");
		wndUsers.addColumn(u -> String.join(", ", u.aliases())).setHeader("Aliases");
		Grid<GroupAttributes> wndGroups = new Grid<>();
		wndGroups.addColumn(GroupAttributes::email).setHeader("Group");
		wndGroups.addColumn(g -> String.join(", ", g.memberIds())).setHeader("Members");
		wndGrid.asSingleSelect().addValueChangeListener(e -> {
			// When the selection is cleared, both services are queried with an empty id rather
			// than the grids being emptied directly.
			String id = e.getValue() == null ? "" : e.getValue().id();
			wndUsers.setItems(users.listByDomainId(id));
			wndGroups.setItems(groups.listByDomainId(id));
		});
		// Runs after every column has been added, because it only reaches columns that exist at
		// this point.
		Stream.of(wndGrid, wndUsers, wndGroups).forEach(g -> g.getColumns().forEach(c -> c.setAutoWidth(true)));
		HorizontalLayout wndLists = new HorizontalLayout(wndUsers, wndGroups);
		wndLists.setSizeFull();
		add(OnlineHelpLinks.header("Domains", ZrHelpPage.DOMAINS), wndGrid,
				OnlineHelpLinks.header(new H3("Users and Groups"), ZrHelpPage.DOMAINS_USERS_AND_GROUPS), wndLists);
	}

}
