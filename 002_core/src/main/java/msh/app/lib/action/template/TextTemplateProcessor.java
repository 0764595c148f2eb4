package msh.app.lib.action.template;

import msh.app.lib.HtmlText;
import msh.app.lib.TemplateInserter;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;

/**
 * Inserts a template's plain-text body, variables expanded, into a text/plain body. A template without a text body
 * uses its HTML body as plain text.
 */
public class TextTemplateProcessor {

    private final Template template;
    private final TemplateInserter inserter;

    public TextTemplateProcessor(Template template, TemplateInserter inserter) {
        this.template = template;
        this.inserter = inserter;
    }

    public String process(String body, VariablesParser parser) {
        String text = content(template.getText());
        if (text.isBlank()) {
            text = HtmlText.toPlainText(content(template.getHtml()));
        }
        return inserter.insert(body, parser.parse(text, false), false);
    }

    static String content(Template.TemplateBody body) {
        return body == null || body.getContent() == null ? "" : body.getContent();
    }

}
