package msh.lib.base.iface;

/**
 * A registry of shared services keyed by class.
 */
public interface IContext {

    void put(Class<?> key, Object value);

    /**
     * @return the value registered under the key, or null when there is none
     */
    Object get(Class<?> key);

    default <T> T getAs(Class<T> key) {
        return key.cast(get(key));
    }

}
