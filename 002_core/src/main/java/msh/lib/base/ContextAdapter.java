/*
 * Stores one object per class key. The concurrent map makes put and get usable from several
 * threads and rejects null keys and values with NullPointerException.
 */
package msh.lib.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import msh.lib.base.iface.IContext;

/**
 * Thread-safe map-backed {@link IContext}.
 */
public class ContextAdapter implements IContext {

    private final Map<Class<?>, Object> values = new ConcurrentHashMap<>();

    @Override
    public void put(Class<?> key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object get(Class<?> key) {
        return values.get(key);
    }

}
