package msh.app.lib.settings;

/**
 * Hands out the current settings snapshot.
 */
public interface IPostfixMilterSettingsProvider {

    IPostfixMilterSettings get();

}
