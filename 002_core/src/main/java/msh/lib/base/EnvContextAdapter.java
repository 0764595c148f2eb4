package msh.lib.base;

import lombok.Getter;
import lombok.Setter;

import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

/**
 * {@link IEnvContext} whose values are set by the owner; unset values are null.
 */
@Getter
@Setter
public class EnvContextAdapter implements IEnvContext {

    private String appName;
    private String appID;
    private IVersionInfo appVersion;
    private String appLicenseFileName;
    private String appSettingsDirPath;
    private String appDiagnosticLogsDirPath;

}
