package msh.zr.web.views;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.function.SerializableConsumer;

/**
 * An on/off switch for a grid cell or a form; the label is for screen readers, since the column header already
 * names the value. The listener runs only when the user flips it.
 */
public class ToggleSwitch extends Composite<Checkbox> {

	public ToggleSwitch(boolean value, String label, SerializableConsumer<Boolean> onChange) {
		Checkbox wndCheckbox = getContent();
		wndCheckbox.setValue(value);
		wndCheckbox.setAriaLabel(label);
		wndCheckbox.addValueChangeListener(e -> {
			if (e.isFromClient())
				onChange.accept(Boolean.TRUE.equals(e.getValue()));
		});
	}

	public boolean getValue() {
		return Boolean.TRUE.equals(getContent().getValue());
	}

	public void setValue(boolean value) {
		getContent().setValue(value);
	}

}
