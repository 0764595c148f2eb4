package msh.app.lib.action.template;

import msh.app.lib.HtmlText;
import msh.app.lib.TemplateInserter;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;

/**
 * Inserts a template's HTML body, variables expanded and HTML-escaped, into a text/html body. A template without an
 * HTML body uses its text body, escaped, with line breaks as {@code <br>}.
 */
public class HtmlTemplateProcessor {

    private final Template template;
    private final TemplateInserter inserter;

    public HtmlTemplateProcessor(Template template, TemplateInserter inserter) {
        this.template = template;
        this.inserter = inserter;
    }

    public String process(String body, VariablesParser parser) {
        String html = TextTemplateProcessor.content(template.getHtml());
        if (html.isBlank()) {
            html = HtmlText.fromPlainText(TextTemplateProcessor.content(template.getText()));
        }
        return inserter.insert(body, parser.parse(html, true), true);
    }

}
