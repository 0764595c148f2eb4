/*
 * Lists the test messages from TestMessageStore in a grid and shows the selected one across tabs:
 * a summary with a sandboxed HTML render, the text body, the headers, the attachments and the
 * processing trace. Grid selection drives show, which also enables the edit and remove buttons and
 * hides the tabs when nothing is selected. The list is reloaded by refresh on every navigation
 * into the view and after each removal, and each reload clears the details. Edit puts the selected
 * message into the ComposeSeedHolder before moving to the compose view, while New moves there
 * without setting it.
 */
package msh.zr.web.views.rulestester;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.time.format.DateTimeFormatter;
import java.util.Objects;

import lombok.SneakyThrows;

import msh.app.lib.Attachment;
import msh.app.lib.MimeHeader;
import msh.app.lib.rulestester.MessageFromTestMessageFactory;
import msh.app.lib.rulestester.TestMessage;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.ComposeSeedHolder;
import msh.zr.web.service.TestMessageStore;
import msh.zr.web.service.TestMessageStore.Stored;
import msh.zr.web.views.MainLayout;

/** The Rules Tester's messages, newest first, with the selected one's picture and processing trace. */
@Route(value = "rules-tester", layout = MainLayout.class)
@PageTitle("Rules Tester - MSH Zimbra Rules")
@PermitAll
public class RulesTesterView extends VerticalLayout implements BeforeEnterObserver {

	/**
	 * Formats the Date column; rows whose sentDate is null show an empty cell instead.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Injected store that lists the messages and removes them by id.
	 */
	private final TestMessageStore store;
	private final Grid<Stored> wndGrid = new Grid<>();
	private final TabSheet wndTabs = new TabSheet();
	private final Pre wndSummary = new Pre();
	// No script of a message runs: the sandbox allows nothing.
	private final IFrame wndHtml = new IFrame();
	private final Pre wndText = new Pre();
	private final Pre wndTrace = new Pre();
	private final Grid<MimeHeader> wndHeaders = new Grid<>();
	private final Grid<Attachment> wndAttachments = new Grid<>();
	private final Button wndButtonEdit = new Button("Edit as new...", VaadinIcon.EDIT.create());
	private final Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());

	public RulesTesterView(TestMessageStore store, ComposeSeedHolder seedHolder) {
		this.store = store;
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		Button wndButtonNew = new Button("New message...", VaadinIcon.PLUS.create(), e -> compose());
		// Runs only with a row selected, because show disables the button otherwise; the seed is
		// set before navigating so the compose view finds it.
		wndButtonEdit.addClickListener(e -> {
			seedHolder.set(wndGrid.asSingleSelect().getValue().message());
			compose();
		});
		wndButtonRemove.addClickListener(e -> {
			// Removes by the stored id, then reloads, which also clears the details.
			store.remove(wndGrid.asSingleSelect().getValue().id());
			refresh();
		});
		Button wndButtonRemoveAll = new Button("Remove all", e -> {
			store.removeAll();
			refresh();
		});
		wndGrid.addColumn(s -> s.message().status()).setHeader("Status");
		wndGrid.addColumn(s -> Objects.isNull(s.message().sentDate()) ? "" : DATE.format(s.message().sentDate()))
				.setHeader("Date");
		wndGrid.addColumn(s -> s.message().from()).setHeader("From");
		wndGrid.addColumn(s -> s.message().to()).setHeader("To");
		wndGrid.addColumn(s -> s.message().subject()).setHeader("Subject");
		// Deselecting passes null, which hides the tabs and disables edit and remove.
		wndGrid.asSingleSelect().addValueChangeListener(e -> show(e.getValue()));
		wndHeaders.addColumn(MimeHeader::getName).setHeader("Name").setAutoWidth(true);
		wndHeaders.addColumn(MimeHeader::getValue).setHeader("Value");
		wndAttachments.addColumn(Attachment::fileName).setHeader("File name");
		wndAttachments.addColumn(Attachment::contentType).setHeader("Content type");
		wndAttachments.addColumn(Attachment::size).setHeader("Size (bytes)");
		wndHtml.setSandbox(IFrame.SandboxType.RESTRICT_ALL);
		wndHtml.setSizeFull();
		wndHtml.getStyle().set("border", "none").set("min-height", "240px");
		wndTabs.add("Message", new VerticalLayout(wndSummary, wndHtml));
		wndTabs.add("Text", wndText);
		wndTabs.add("Headers", wndHeaders);
		wndTabs.add("Attachments", wndAttachments);
		wndTabs.add("Processing trace", wndTrace);
		wndTabs.setSizeFull();
		// pre-wrap keeps the line breaks in the summary, text and trace and wraps lines that are
		// too long.
		for (Pre wndPre : new Pre[] {wndSummary, wndText, wndTrace}) {
			wndPre.getStyle().set("white-space", "pre-wrap");
		}
		SplitLayout wndSplit = new SplitLayout(wndGrid, wndTabs, SplitLayout.Orientation.VERTICAL);
		wndSplit.setSizeFull();
		add(OnlineHelpLinks.header("Rules Tester", ZrHelpPage.RULES_TESTER),
				new HorizontalLayout(wndButtonNew, wndButtonEdit, wndButtonRemove, wndButtonRemoveAll), wndSplit);
		// The split takes the height left below the header and the button row.
		expand(wndSplit);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Reloads on every entry, so messages made in the compose view are listed on return.
		refresh();
	}

	private void refresh() {
		wndGrid.setItems(store.list());
		// Puts the buttons and tabs in the no-selection state to match the freshly loaded grid.
		show(null);
	}

	private void compose() {
		UI.getCurrent().navigate(TestMessageComposeView.class);
	}

	private void show(Stored stored) {
		wndButtonEdit.setEnabled(stored != null);
		wndButtonRemove.setEnabled(stored != null);
		wndTabs.setVisible(stored != null);
		if (stored == null) {
			return;
		}
		// picture builds the full MIME message each time a row is selected.
		MessagePicture p = picture(stored.message());
		// %n inserts the platform line separator, giving one field a line.
		wndSummary.setText("Size: %d bytes%nFrom: %s%nTo: %s%nCc: %s%nBcc: %s%nSubject: %s"
				.formatted(p.size(), p.from(), p.to(), p.cc(), p.bcc(), p.subject()));
		// srcdoc puts the HTML straight into the sandboxed frame with no URL to load.
		wndHtml.setSrcdoc(p.html());
		wndText.setText(p.text());
		wndHeaders.setItems(p.headers());
		wndAttachments.setItems(p.attachments());
		// The trace comes from the stored message itself, not from the picture.
		wndTrace.setText(stored.message().finalTrace());
	}

	/** The size is that of the MIME message the test message makes. */
	@SneakyThrows
	private static MessagePicture picture(TestMessage m) {
		// @SneakyThrows lets checked exceptions from build propagate without being declared on
		// show.
		return new MessagePicture((int) MessageFromTestMessageFactory.build(m).getSize(), m.from(), m.to(), m.cc(),
				m.bcc(), m.subject(), m.html(), m.text(), m.headerCollection(), m.attachmentsCollection());
	}

}
