package msh.app.lib;

/**
 * Where a disclaimer goes in the message body.
 */
public enum DisclaimerPositionType {
    TOP,
    BOTTOM
}
