package msh.zr.web.views.templates;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

import java.util.Objects;

/**
 * The HTML body editor: the Quill rich-text editor in the zr-quill element of zr-quill.js.
 */
@Tag("zr-quill")
@NpmPackage(value = "quill", version = "2.0.3")
@JsModule("./zr-quill.js")
public class QuillEditor extends Component implements HasSize {

	public QuillEditor() {
		// The element fires "change" when the editor loses focus, so a button click sees the edited body.
		getElement().addPropertyChangeListener("value", "change", e -> { });
	}

	public String getValue() {
		return getElement().getProperty("value", "");
	}

	public void setValue(String html) {
		getElement().setProperty("value", Objects.requireNonNullElse(html, ""));
	}

	/** Puts the caret at the start of the body. */
	public void focusStart() {
		getElement().callJsFunction("focusStart");
	}

}
