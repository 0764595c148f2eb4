package msh.app.lib.license.iface;

/**
 * Whether a licence is valid and, when it is not, why.
 */
public interface ILicenseValid {

    boolean getValue();

    String getReason();

}
