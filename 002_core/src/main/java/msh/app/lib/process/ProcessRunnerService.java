package msh.app.lib.process;

import java.util.List;

/**
 * Runs a program for the run-executable action; the Rules Tester swaps it for one that does not run anything.
 */
public interface ProcessRunnerService {

    /**
     * Runs {@code command} (program and arguments) with {@code stdin} on its standard input.
     *
     * @return the program's exit code
     */
    int run(List<String> command, byte[] stdin) throws Exception;

}
