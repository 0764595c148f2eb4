package msh.app.lib.variables.iface;

import java.util.List;
import java.util.function.Function;

import msh.app.lib.Message;

/**
 * A named template variable whose value is computed from the message being processed. A composite variable (one
 * that stands for several) returns its parts from {@link #expand()}.
 */
public interface IVariable {

    String getName();

    /**
     * @param message the message the template goes into
     * @return the value; null counts as empty
     */
    String getValue(Message message);

    /** The variables this one stands for: itself, unless it is a composite. */
    default List<IVariable> expand() {
        return List.of(this);
    }

    /** A simple variable with the given name and value function. */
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
