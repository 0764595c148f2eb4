package msh.app.lib.variables.iface;

import java.util.List;
import java.util.function.Function;

import msh.app.lib.Message;

/**
 * A template variable computed from the message; a composite returns its parts from {@link #expand()}.
 */
public interface IVariable {

    String getName();

    /** Null counts as empty. */
    String getValue(Message message);

    default List<IVariable> expand() {
        return List.of(this);
    }

    static IVariable of(String name, Function<Message, String> value) {
        return new IVariable() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue(Message message) {
                return value.apply(message);
            }
        };
    }

}
