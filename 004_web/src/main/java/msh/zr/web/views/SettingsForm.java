/*
 * Lays out a settings page for one settings object held in the binder. Subclasses call text, check
 * and number, each of which places a full-width field in the column and binds it by property name.
 * Save validates and then passes the same object to the save consumer. run can back further
 * buttons added to buttons.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.function.SerializableConsumer;

import java.util.concurrent.Callable;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;

/** A settings page: fields bound by property name to one settings object, saved by Save. */
public abstract class SettingsForm<T> extends VerticalLayout {

	protected final Binder<T> binder;
	protected final HorizontalLayout buttons = new HorizontalLayout();
	private final ContentColumn form = new ContentColumn("640px");

	@SuppressWarnings("unchecked")
	protected SettingsForm(String title, ZrHelpPage help, T settings, SerializableConsumer<T> save) {
		// With setBean, each valid field change is written straight into settings, so save
		// receives the edited object.
		binder = new Binder<>((Class<T>) settings.getClass());
		binder.setBean(settings);
		setSizeFull();
		addClassNames("box-border", "p-m", "gap-s");
		Button wndButtonSave = new Button("Save", e -> run(() -> {
			save.accept(settings);
			return "Settings saved.";
		}));
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		buttons.add(wndButtonSave);
		add(OnlineHelpLinks.header(title, help), form, buttons);
	}

	protected <V> Binder.BindingBuilder<T, V> place(HasValue<?, V> field) {
		((HasSize) field).setWidthFull();
		// The casts rely on every field passed in being a component with a size.
		form.add((Component) field);
		return binder.forField(field);
	}

	protected void text(String label, String property) {
		place(new TextField(label)).bind(property);
	}

	protected void check(String label, String property) {
		place(new Checkbox(label)).bind(property);
	}

	protected void number(String label, String property, int min, int max) {
		IntegerField wndField = new IntegerField(label);
		wndField.setMin(min);
		wndField.setMax(max);
		// An empty number is refused with "Required"; the field also holds the min and max.
		place(wndField).asRequired("Required").bind(property);
	}

	/** Runs an action on a valid form; shows its message, or its exception's. */
	protected void run(Callable<String> action) {
		// When a field is invalid, the binder marks it and the action is not run.
		if (!binder.validate().isOk())
			return;
		try {
			notify(action.call(), false);
		} catch (Exception ex) {
			// A cause is added in brackets: "Save failed" with cause "timeout" shows "Save failed
			// (timeout)".
			notify(ex.getCause() == null ? ex.getMessage() : ex.getMessage() + " (" + ex.getCause().getMessage() + ")", true);
		}
	}

	protected static void notify(String message, boolean error) {
		Notification.show(message).addThemeVariants(error ? NotificationVariant.LUMO_ERROR : NotificationVariant.LUMO_SUCCESS);
	}

}
