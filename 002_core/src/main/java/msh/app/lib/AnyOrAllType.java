package msh.app.lib;

/**
 * How the requirements of a collection combine: any one of them, or all of them.
 */
public enum AnyOrAllType {
    ANY,
    ALL
}
