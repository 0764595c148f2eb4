package msh.lib.base.iface;

/**
 * A major.minor.patch version.
 */
public interface IVersionInfo {

    int getMajor();

    int getMinor();

    int getPatch();

    /**
     * The first {@code parts} numbers joined with dots: 3 gives "1.0.0", 2 gives "1.0".
     */
    String toString(int parts);

}
