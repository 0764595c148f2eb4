/*
 * Shows the attachment library in a grid and lets the user upload, rename and remove entries
 * through AttachmentsService. Every change goes to the service first, and then refresh reloads the
 * whole grid from service.list(), so the grid keeps no state of its own beyond the current
 * selection. Rename and Remove act on the selected rows and stay disabled until a row is selected.
 * Both removal paths go through confirm, which runs the removal only after the user confirms it.
 */
package msh.zr.web.views.attachments;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.UploadHandler;

import jakarta.annotation.security.PermitAll;

import java.util.List;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.templates.TemplatesView;

/**
 * The attachment library: upload (the service refuses files over 10 MB), rename and remove; removing names the
 * rules that use the attachment.
 */
@Route(value = "attachments", layout = MainLayout.class)
@PageTitle("Attachments - MSH Zimbra Rules")
@PermitAll
public class AttachmentsView extends VerticalLayout {

	private final AttachmentsService service;
	private final Grid<StoredAttachmentItem> wndGrid = new Grid<>();

	public AttachmentsView(AttachmentsService service) {
		this.service = service;
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		// Each file reaches the service whole, held in memory. An IllegalArgumentException from
		// add, such as a refused file, appears as an error notification instead of escaping the
		// handler.
		Upload wndUpload = new Upload(UploadHandler.inMemory((metadata, data) -> {
			try {
				service.add(metadata.fileName(), metadata.contentType(), data);
			} catch (IllegalArgumentException ex) {
				Notification.show(ex.getMessage()).addThemeVariants(NotificationVariant.LUMO_ERROR);
			}
		}));
		wndUpload.setUploadButton(new Button("Upload...", VaadinIcon.UPLOAD.create()));
		wndUpload.setDropAllowed(false);
		// The grid reloads once, after every file in the batch has finished, and the file list is
		// cleared so the next batch starts empty.
		wndUpload.addAllFinishedListener(e -> {
			wndUpload.clearFileList();
			refresh();
		});
		Button wndRename = new Button("Rename...", VaadinIcon.PENCIL.create(), e -> wndGrid.getSelectedItems().forEach(a ->
				TemplatesView.askName("Rename Attachment", a.getName(), name -> {
					service.rename(a.getId(), name);
					refresh();
				})));
		Button wndRemove = new Button("Remove", VaadinIcon.TRASH.create(), e -> wndGrid.getSelectedItems().forEach(a -> {
			// The rule names are looked up before the dialog opens, so the message names the rules
			// that use the attachment at that moment. With no rules, nothing is appended, and
			// removal is offered either way.
			List<String> rules = service.usedByRuleNames(a.getId());
			confirm("Remove the attachment \"%s\"?%s".formatted(a.getName(), rules.isEmpty() ? ""
					: " It is used by the rules: " + String.join(", ", rules) + "."), () -> service.remove(a.getId()));
		}));
		wndRename.setEnabled(false);
		wndRemove.setEnabled(false);
		// Both buttons are enabled exactly while at least one row is selected.
		wndGrid.addSelectionListener(e -> {
			wndRename.setEnabled(e.getFirstSelectedItem().isPresent());
			wndRemove.setEnabled(e.getFirstSelectedItem().isPresent());
		});
		wndGrid.addColumn(StoredAttachmentItem::getName).setHeader("Name");
		wndGrid.addColumn(StoredAttachmentItem::getFileName).setHeader("File name");
		wndGrid.addColumn(StoredAttachmentItem::getContentType).setHeader("Content type");
		wndGrid.addColumn(StoredAttachmentItem::getSize).setHeader("Size (bytes)");
		add(OnlineHelpLinks.header("Attachments", ZrHelpPage.ATTACHMENTS), new HorizontalLayout(wndUpload, wndRename,
				wndRemove, new Button("Remove All", e -> confirm("Remove all attachments?", service::removeAll))), wndGrid);
		expand(wndGrid);
		refresh();
	}

	private void refresh() {
		wndGrid.setItems(service.list());
	}

	private void confirm(String text, Runnable remove) {
		// On confirm the removal runs first and the grid reloads after it; Cancel does nothing.
		ConfirmDialog wndConfirm = new ConfirmDialog("Remove", text, "Remove", e -> {
			remove.run();
			refresh();
		}, "Cancel", e -> { });
		wndConfirm.setConfirmButtonTheme("error primary");
		wndConfirm.open();
	}

}
