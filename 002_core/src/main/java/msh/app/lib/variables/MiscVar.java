package msh.app.lib.variables;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.variables.iface.IVariable;

/**
 * Variables of the current moment in this machine's zone: {@code date} (yyyy-MM-dd), {@code time} (HH:mm) and
 * {@code year} (yyyy).
 */
public class MiscVar implements IVariable {

    @Override
    public String getName() {
        return "misc";
    }

    @Override
    public String getValue(Message message) {
        return "";
    }

    @Override
    public List<IVariable> expand() {
        return List.of(now("date", "yyyy-MM-dd"), now("time", "HH:mm"), now("year", "yyyy"));
    }

    private static IVariable now(String name, String pattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        return IVariable.of(name, m -> formatter.format(ZonedDateTime.now()));
    }

}
