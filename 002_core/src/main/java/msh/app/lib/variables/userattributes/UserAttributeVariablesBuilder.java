/*
 * Builds fixed-value variables from one UserAttributes record by walking its record components in
 * declaration order. Only String components other than photo are used, so aliases is skipped. Each
 * value is read once through its accessor and captured, so the resulting variable ignores the
 * message it is given.
 */
package msh.app.lib.variables.userattributes;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.variables.iface.IVariable;

/**
 * A user's text attributes (but the photo) as variables named in snake case, e.g. {@code first_name}.
 */
public final class UserAttributeVariablesBuilder {

    private UserAttributeVariablesBuilder() {}

    public static List<IVariable> from(UserAttributes attributes) {
        List<IVariable> variables = new ArrayList<>();
        for (RecordComponent component : UserAttributes.class.getRecordComponents()) {
            if (component.getType() != String.class || component.getName().equals("photo")) {
                continue;
            }
            String value;
            try {
                value = (String) component.getAccessor().invoke(attributes);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            String result = value == null ? "" : value;
            // A null attribute is captured as an empty string at build time.
            variables.add(IVariable.of(snakeCase(component.getName()), m -> result));
        }
        return variables;
    }

    private static String snakeCase(String name) {
        // Inserts an underscore before each capital that follows a lowercase letter or digit, then
        // lower-cases the result: phoneNumber gives phone_number.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

}
