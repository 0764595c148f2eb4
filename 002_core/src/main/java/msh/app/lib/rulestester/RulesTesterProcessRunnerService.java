package msh.app.lib.rulestester;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;

import msh.app.lib.process.ProcessRunnerService;

/**
 * Runs nothing: records the program that the run-executable action would run, with the size of the message it
 * would get on its standard input, and reports success (exit code 0).
 */
public class RulesTesterProcessRunnerService implements ProcessRunnerService {

    @Getter(AccessLevel.PACKAGE)
    private final RulesTesterTrace trace = new RulesTesterTrace();

    @Override
    public int run(List<String> command, byte[] stdin) {
        trace.record("Rules Tester: not run: " + String.join(" ", command) + " (the message, "
                + (stdin == null ? 0 : stdin.length) + " bytes, on its standard input).");
        return 0;
    }

}
