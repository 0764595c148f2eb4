package msh.app.lib.license.iface;

/**
 * Supplies the current licence.
 */
@FunctionalInterface
public interface ILicenseProvider {

    ILicense getLicense();

}
