package msh.app.lib.action.template;

import msh.app.lib.TemplateInserter;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;

/**
 * Inserts a template's text body (or its HTML as text) with variables expanded into a text/plain body.
 */
public class TextTemplateProcessor {

    private final Template template;
    private final TemplateInserter inserter;

    public TextTemplateProcessor(Template template, TemplateInserter inserter) {
        this.template = template;
        this.inserter = inserter;
    }

    public String process(String body, VariablesParser parser) {
        return inserter.insert(body, parser.parse(template.bodyAs(false), false), false);
    }

}
