package msh.app.lib.process;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs the program as a process of this machine; its output is discarded, and it is killed after 60 seconds.
 */
@Slf4j
public class SystemProcessRunnerService implements ProcessRunnerService {

    private static final long TIMEOUT_SECONDS = 60;

    @Override
    public int run(List<String> command, byte[] stdin) throws Exception {
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Written aside, so a program that does not read its input cannot block the wait.
        Thread.ofVirtual().start(() -> {
            try (OutputStream in = process.getOutputStream()) {
                in.write(stdin);
            } catch (IOException e) {
                log.debug("{} did not read all its input: {}", command.getFirst(), e.getMessage());
            }
        });
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException(command.getFirst() + " did not finish within " + TIMEOUT_SECONDS + " s");
        }
        return process.exitValue();
    }

}
