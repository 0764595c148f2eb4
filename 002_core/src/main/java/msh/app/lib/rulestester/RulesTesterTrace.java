package msh.app.lib.rulestester;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines a Rules Tester service records about what it did in place of the real service.
 */
class RulesTesterTrace {

    private final List<String> lines = new ArrayList<>();

    synchronized void record(String line) {
        lines.add(line);
    }

    /** The lines recorded from the given index on, in order. */
    synchronized List<String> since(int index) {
        return List.copyOf(lines.subList(Math.min(index, lines.size()), lines.size()));
    }

    synchronized int size() {
        return lines.size();
    }

}
