package msh.zr.web.views.templates;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import msh.app.lib.templates.Template.TemplateEmbedImagesType;
import msh.app.lib.templates.Template.TemplateType;

/**
 * A template: name, how it was made, its HTML and text bodies and how the HTML body's images are sent.
 */
@Data
@With
@NoArgsConstructor
@AllArgsConstructor
public class TemplateItem {
	private String id;
	private String name = "";
	private TemplateType type = TemplateType.DESIGNER;
	private String html = "";
	private String text = "";
	private TemplateEmbedImagesType embedImages = TemplateEmbedImagesType.ATTACH_IMAGES;
}
