/*
 * Exposes the application's name, ID, version, license file name and its settings and diagnostic
 * log directories.
 */
package msh.lib.base.iface;

/**
 * Application identity and directory layout.
 */
public interface IEnvContext {

    String getAppName();

    String getAppID();

    IVersionInfo getAppVersion();

    String getAppLicenseFileName();

    String getAppSettingsDirPath();

    String getAppDiagnosticLogsDirPath();

}
