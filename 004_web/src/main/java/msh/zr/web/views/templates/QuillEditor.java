package msh.zr.web.views.templates;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.textfield.TextArea;

import java.util.Objects;

/**
 * The HTML body editor. Until the Quill rich-text editor is wrapped here, it edits the HTML source in a text
 * area, with the same members its callers use.
 */
public class QuillEditor extends Composite<TextArea> implements HasSize {

	public QuillEditor() {
		getContent().setMinHeight("240px");
	}

	public String getValue() {
		return getContent().getValue();
	}

	public void setValue(String html) {
		getContent().setValue(Objects.isNull(html) ? "" : html);
	}

	/** Puts the caret at the start of the body. */
	public void focusStart() {
		getContent().getElement().executeJs(
				"requestAnimationFrame(() => { const input = this.inputElement; if (input) { input.focus(); input.setSelectionRange(0, 0); input.scrollTop = 0; } })");
	}

}
