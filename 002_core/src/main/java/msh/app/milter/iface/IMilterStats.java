package msh.app.milter.iface;

/**
 * Counts the messages the milter has processed.
 */
public interface IMilterStats {

    /**
     * Counts one processed message and whether it was changed, blocked or failed.
     */
    void messageProcessed(boolean changed, boolean blocked, boolean failed);

}
