package msh.zr.core;

import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IVersionInfo;

public final class ZrApp {

    /**
     * Private constructor blocks instantiation; the class only holds static identity and version
     * values.
     */
    private ZrApp() {}

    /* -----------------------------------------------------------------
     * Identity
     * ----------------------------------------------------------------- */

    /** User-facing product name. */
    public static final String APP_NAME = "MSH Zimbra Rules";

    /** License-scoping id. */
    public static final String APP_ID = "LIC-MSHZR-AA2";

    /** Filename of the license payload. */
    public static final String LICENSE_FILE_NAME = "license.key";

    /** Default database filename for MSH Zimbra Rules. */
    public static final String DEFAULT_DB_FILENAME = "msh-zr.db";

    /* -----------------------------------------------------------------
     * Version
     * ----------------------------------------------------------------- */

    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 0;
    private static final int VERSION_PATCH = 0;

    /** Current app version. */
    public static IVersionInfo version() {
        // Builds a new VersionInfo on each call from the constants above, currently major 1, minor
        // 0, patch 0.
        return new VersionInfo(VERSION_MAJOR, VERSION_MINOR, VERSION_PATCH);
    }
}
