package msh.app.lib.action.iface;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import msh.lib.base.iface.IContext;

/**
 * Base of the milter actions: runs one action description on a message and logs what happened.
 *
 * @param <T> the action description type
 */
@Slf4j
public abstract class ActionBase<T> {

    @Getter(AccessLevel.PROTECTED)
    private final IContext context;

    protected ActionBase(IContext context) {
        this.context = context;
    }

    /**
     * @return true when the action changed or handled the message, false when it did nothing or failed
     */
    public abstract boolean proceed(T action);

    protected void exception(Exception e) {
        log.error("{} failed: {}", getClass().getSimpleName(), e.getMessage(), e);
    }

    protected void info(String message) {
        log.info("{}: {}", getClass().getSimpleName(), message);
    }

}
