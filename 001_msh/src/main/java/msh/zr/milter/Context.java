package msh.zr.milter;

import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;

/**
 * The milter process's one shared context, filled by {@link Entry} and read by every {@link MilterHandler}.
 */
public final class Context extends ContextAdapter {

    private static final Context INSTANCE = new Context();

    private Context() {}

    public static IContext getInstance() {
        return INSTANCE;
    }

}
