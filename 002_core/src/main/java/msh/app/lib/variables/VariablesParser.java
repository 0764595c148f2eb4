/*
 * Substitutes template variables in text from a table of named variables built for one message.
 * Callers add variables, or composites that expand into several, and each is keyed by its
 * lower-cased name. parse then scans the text and replaces each known placeholder with that
 * variable's value for the message, HTML-escaped on request.
 */
package msh.app.lib.variables;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.HtmlText;
import msh.app.lib.Message;
import msh.app.lib.variables.iface.IVariable;
import msh.lib.base.iface.IContext;

/**
 * Expands {@code {{name}}} variables (any case); unknown ones stay as written, values are escaped in HTML.
 */
@Slf4j
public class VariablesParser {

    /**
     * Matches {{name}} with optional spaces inside the braces, and group 1 is the bare name, so {{
     * First_Name }} looks up first_name.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.-]+)\\s*}}");

    private final IContext context;
    private final Message message;
    private final Map<String, IVariable> variables = new LinkedHashMap<>();

    public VariablesParser(IContext context, Message message) {
        this.context = context;
        this.message = message;
    }

    /** A parser with the message, subject and date variables. */
    public static VariablesParser forMessage(IContext context, Message message) {
        VariablesParser parser = new VariablesParser(context, message);
        parser.add(new MessageVar(context));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());
        return parser;
    }

    public void add(IVariable variable) {
        for (IVariable v : variable.expand()) {
            // Lower-casing here and again at lookup makes names case-insensitive. A later variable
            // with the same lower-cased name replaces the earlier one.
            variables.put(v.getName().toLowerCase(Locale.ROOT), v);
        }
    }

    public void add(List<IVariable> list) {
        list.forEach(this::add);
    }

    public String parse(String text) {
        return parse(text, false);
    }

    public String parse(String text, boolean html) {
        if (text == null || text.isEmpty()) {
            // Null and empty text come back unchanged.
            return text;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        while (m.find()) {
            IVariable variable = variables.get(m.group(1).toLowerCase(Locale.ROOT));
            String replacement = variable == null ? m.group() : valueOf(variable, html);
            // quoteReplacement stops a $ or \ in a value from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String valueOf(IVariable variable, boolean html) {
        String value;
        try {
            value = variable.getValue(message);
        } catch (RuntimeException e) {
            log.warn("Variable {} has no value: {}", variable.getName(), e.getMessage());
            value = null;
        }
        // A null value or a variable that throws gives an empty string, so one failing variable
        // does not stop the rest of the text.
        value = value == null ? "" : value;
        return html ? HtmlText.escape(value) : value;
    }

}
