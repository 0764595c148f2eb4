package msh.app.lib.action.template;

import lombok.Getter;

import msh.app.lib.TemplateInserter;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;

/**
 * Inserts a template's HTML body (or its escaped text body) with variables expanded into a text/html body.
 */
public class HtmlTemplateProcessor {

    @Getter
    private final Template template;
    private final TemplateInserter inserter;

    public HtmlTemplateProcessor(Template template, TemplateInserter inserter) {
        this.template = template;
        this.inserter = inserter;
    }

    public String process(String body, VariablesParser parser) {
        return inserter.insert(body, parser.parse(template.bodyAs(true), true), true);
    }

}
