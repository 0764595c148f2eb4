package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * A column of form content that takes the available width up to the given maximum, so forms do not stretch over
 * wide screens.
 */
public class ContentColumn extends VerticalLayout {

	public ContentColumn(String maxWidth, Component... children) {
		super(children);
		setWidthFull();
		setMaxWidth(maxWidth);
		setPadding(false);
	}

}
