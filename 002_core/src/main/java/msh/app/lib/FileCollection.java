package msh.app.lib;

import java.util.ArrayList;

/**
 * The files attached to a generated message.
 */
public class FileCollection extends ArrayList<MilterFile> {
}
