package msh.lib.base.cmdline;

import java.util.HashMap;

/**
 * Parsed command-line arguments by name (without the leading dash).
 */
public class CommandLineArgs extends HashMap<String, String> {
}
