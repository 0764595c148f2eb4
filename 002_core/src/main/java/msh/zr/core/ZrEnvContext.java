package msh.zr.core;

import java.nio.file.Path;

import msh.lib.base.EnvContextAdapter;

/**
 * The environment of MSH Zimbra Rules: identity and version from {@link ZrApp}, the settings directory
 * {@code <installDir>/etc} and the diagnostic logs directory {@code <installDir>/var/logs}.
 */
public class ZrEnvContext extends EnvContextAdapter {

    public ZrEnvContext(String installDirPath) {
        Path installDir = Path.of(installDirPath).toAbsolutePath();
        setAppName(ZrApp.APP_NAME);
        setAppID(ZrApp.APP_ID);
        setAppVersion(ZrApp.version());
        setAppLicenseFileName(ZrApp.LICENSE_FILE_NAME);
        setAppSettingsDirPath(installDir.resolve("etc").toString());
        setAppDiagnosticLogsDirPath(installDir.resolve("var").resolve("logs").toString());
    }

}
