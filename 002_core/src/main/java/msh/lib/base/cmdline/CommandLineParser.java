/*
 * Turns an array of alternating name and value tokens into a CommandLineArgs map. It rejects any
 * name outside the known set and any name left without a value.
 */
package msh.lib.base.cmdline;

import java.util.Set;

/**
 * Parses arguments written {@code -name value}; only the known names are accepted.
 */
public class CommandLineParser {

    private final String[] args;
    private final Set<String> knownArgNames;

    public CommandLineParser(String[] args, String[] knownArgNames) {
        this.args = args;
        this.knownArgNames = Set.of(knownArgNames);
    }

    public CommandLineArgs proceed() {
        CommandLineArgs parsed = new CommandLineArgs();
        // Steps by two, so args[i] is always read as a name and args[i + 1] as its value; with an
        // odd count, the last name fails the check below.
        for (int i = 0; i < args.length; i += 2) {
            String name = args[i].startsWith("-") ? args[i].substring(1) : "";
            if (!knownArgNames.contains(name)) {
                throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Argument " + args[i] + " has no value");
            }
            // A repeated name keeps its last value, because put replaces the earlier entry.
            parsed.put(name, args[i + 1]);
        }
        return parsed;
    }

}
