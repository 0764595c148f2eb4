/*
 * Lists the templates from TemplatesService in a grid backed by the list items, which is reloaded
 * after every change. Toolbar buttons made by onSelected act on the selected template. Add, Edit
 * and Clone all open the same editor dialog, which saves a new TemplateItem built from its fields.
 * Rename goes through askName, and the move buttons swap neighbours in items and save the whole
 * order. Each reload keeps the selection on the template with the same id.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import msh.app.lib.templates.Template.TemplateEmbedImagesType;
import msh.app.lib.templates.Template.TemplateType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.TemplateContentConverter;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;

/**
 * The templates in their order: add, edit, clone, rename, move and remove. The editor is a dialog.
 */
@Route(value = "templates", layout = MainLayout.class)
@PageTitle("Templates - MSH Zimbra Rules")
@PermitAll
public class TemplatesView extends VerticalLayout {

	private final TemplatesService service;
	private final TemplateContentConverter converter;
	private final Grid<TemplateItem> wndGrid = new Grid<>();
	/**
	 * The grid's rows in display order; replaced by refresh and reordered by move just before
	 * saveOrder.
	 */
	private List<TemplateItem> items;

	public TemplatesView(TemplatesService service, TemplateContentConverter converter) {
		this.service = service;
		this.converter = converter;
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		wndGrid.addColumn(TemplateItem::getName).setHeader("Name");
		wndGrid.addColumn(t -> typeLabel(t.getType())).setHeader("Type");
		// A double-click opens the editor on that row, the same as Edit.
		wndGrid.addItemDoubleClickListener(e -> openEditor(e.getItem()));
		add(OnlineHelpLinks.header("Templates", ZrHelpPage.TEMPLATES), new HorizontalLayout(
				new Button("Add...", VaadinIcon.PLUS.create(), e -> openEditor(new TemplateItem())),
				onSelected("Edit...", VaadinIcon.EDIT, this::openEditor),
				onSelected("Clone...", VaadinIcon.COPY, t -> openEditor(t.withId(null).withName("Copy of " + t.getName()))),
				onSelected("Rename...", VaadinIcon.PENCIL, t -> askName("Rename Template", t.getName(), name -> {
					// withName makes a renamed copy; the grid row changes only when refresh
					// reloads the list.
					service.save(t.withName(name));
					refresh();
				})),
				onSelected("Move Up", VaadinIcon.ARROW_UP, t -> move(t, -1)),
				onSelected("Move Down", VaadinIcon.ARROW_DOWN, t -> move(t, 1)),
				onSelected("Remove", VaadinIcon.TRASH, t -> {
					service.remove(t.getId());
					refresh();
				})), wndGrid);
		expand(wndGrid);
		// The first load, with nothing selected yet, so there is no selection to keep.
		refresh();
	}

	/** Asks for a new name (required) for onOk; the attachments view uses it too. */
	public static void askName(String title, String name, Consumer<String> onOk) {
		Dialog wndDialog = new Dialog(title);
		// The third argument is the placeholder, left empty.
		TextField wndName = new TextField("Name", name, "");
		wndDialog.add(wndName);
		Button wndOk = new Button("OK", e -> {
			if (valid(wndName)) {
				// The name is stripped before use, so "  Footer " becomes "Footer".
				onOk.accept(wndName.getValue().strip());
				wndDialog.close();
			}
		});
		wndOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndDialog.getFooter().add(new Button("Cancel", e -> wndDialog.close()), wndOk);
		wndDialog.open();
		// Focus is set after opening so the caret lands in the name field.
		wndName.focus();
	}

	private static boolean valid(TextField wndName) {
		// A blank or whitespace-only name marks the field invalid and returns false; a valid one
		// clears the mark.
		wndName.setInvalid(wndName.getValue().isBlank());
		return !wndName.isInvalid();
	}

	private static String typeLabel(TemplateType type) {
		// Any type other than HTML, DESIGNER included, is labelled "Designer".
		return type == TemplateType.HTML ? "HTML" : "Designer";
	}

	/** A button acting on the selected template, enabled while one is selected. */
	private Button onSelected(String text, VaadinIcon icon, Consumer<TemplateItem> action) {
		// Acts on each selected item; with the grid's single selection that is at most one.
		Button wndButton = new Button(text, icon.create(), e -> wndGrid.getSelectedItems().forEach(action));
		wndButton.setEnabled(false);
		// Every button made here adds its own selection listener to the grid.
		wndGrid.addSelectionListener(e -> wndButton.setEnabled(e.getFirstSelectedItem().isPresent()));
		return wndButton;
	}

	/** Reloads the list, keeping the selection on the same template. */
	private void refresh() {
		// With nothing selected the id is "", which no template id equals, so nothing is
		// reselected.
		String id = wndGrid.getSelectedItems().stream().map(TemplateItem::getId).findFirst().orElse("");
		items = new ArrayList<>(service.list());
		wndGrid.setItems(items);
		items.stream().filter(t -> id.equals(t.getId())).forEach(wndGrid::select);
	}

	private void move(TemplateItem t, int offset) {
		// With rows A, B, C, moving B up gives from 1 and to 0, the swap makes B, A, C, and that
		// order is saved; moving A up gives to -1, so nothing happens.
		int from = items.indexOf(t);
		int to = from + offset;
		if (to >= 0 && to < items.size()) {
			Collections.swap(items, from, to);
			service.saveOrder(items);
			refresh();
		}
	}

	private void openEditor(TemplateItem t) {
		// A null id, as for Add and Clone, titles the dialog as new.
		Dialog wndDialog = new Dialog(t.getId() == null ? "New Template" : "Edit Template");
		wndDialog.setWidth("900px");
		TextField wndName = new TextField("Name", t.getName(), "");
		wndName.setWidthFull();
		Select<TemplateType> wndType = new Select<>("Type", TemplateType.values());
		wndType.setItemLabelGenerator(TemplatesView::typeLabel);
		wndType.setValue(t.getType());
		Select<TemplateEmbedImagesType> wndImages = new Select<>("Images", TemplateEmbedImagesType.values());
		wndImages.setItemLabelGenerator(v -> v == TemplateEmbedImagesType.LINK_IMAGES ? "Link images" : "Attach images");
		wndImages.setValue(t.getEmbedImages());
		QuillEditor wndHtml = new QuillEditor();
		wndHtml.setWidthFull();
		wndHtml.setValue(t.getHtml());
		TextArea wndText = new TextArea("Text body", t.getText(), "");
		wndText.setWidthFull();
		wndText.setMinHeight("160px");
		wndDialog.add(new VerticalLayout(wndName, new HorizontalLayout(wndType, wndImages),
				wndHtml, new HorizontalLayout(
						new Button("Text from HTML", VaadinIcon.ARROW_DOWN.create(),
								e -> wndText.setValue(converter.htmlToText(wndHtml.getValue()))),
						new Button("HTML from text", VaadinIcon.ARROW_UP.create(),
								e -> wndHtml.setValue(converter.textToHtml(wndText.getValue()))),
						OnlineHelpLinks.button(ZrHelpPage.TEMPLATES_CREATING)),
				wndText));
		Button wndSave = new Button("Save", e -> {
			if (valid(wndName)) {
				// A fresh item carries the original id, null for a new or cloned template, with
				// every other field taken from the dialog.
				service.save(new TemplateItem(t.getId(), wndName.getValue().strip(), wndType.getValue(),
						wndHtml.getValue(), wndText.getValue(), wndImages.getValue()));
				wndDialog.close();
				// The dialog closes first, then refresh shows the saved template and keeps its
				// selection.
				refresh();
			}
		});
		wndSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndDialog.getFooter().add(new Button("Cancel", e -> wndDialog.close()), wndSave);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.TEMPLATES);
		wndDialog.open();
	}

}
