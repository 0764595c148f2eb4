/*
 * Runs one test message through RulesEngine after placing the given settings and services in the
 * shared context, then builds a TestMessage from the result. Each recording service keeps a trace
 * that grows across calls. proceed therefore notes each trace's size first and appends only the
 * lines added during this run. The sender is told which message it handles for the run and is
 * cleared afterwards, even when the run fails.
 */
package msh.app.lib.rulestester;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import msh.app.lib.Message;
import msh.app.lib.RulesEngine;
import msh.app.lib.attachments.AttachmentLoaderService;
import msh.app.lib.attachments.AttachmentSaverService;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.process.ProcessRunnerService;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.license.lib.License;
import msh.lib.base.iface.IContext;

/**
 * Runs the rule engine on a test message with the Rules Tester's services in the context; the result's trace is the
 * engine's followed by what those services recorded. The protector may be null.
 */
@RequiredArgsConstructor
public class RulesTesterService {

    private final IContext context;
    private final PostfixMilterSettings settings;
    private final License license;
    private final RulesTesterDirectoryServiceCacheQueryService directory;
    private final ThresholdProtector protector;
    private final RulesTesterSendMessageService sender;
    private final RulesTesterProcessRunnerService runner;
    private final RulesTesterAttachmentSaverService saver;
    private final RulesTesterAttachmentLoaderService loader;

    /**
     * @return the processed message: status "Processed", or "Blocked: reason" when a rule blocked it
     */
    public TestMessage proceed(Message message) {
        // Null services are dropped here, so traces and marks stay aligned by index: marks[i]
        // belongs to traces.get(i).
        List<RulesTesterTrace> traces = Stream.of(
                        Objects.isNull(runner) ? null : runner.getTrace(),
                        Objects.isNull(saver) ? null : saver.getTrace(),
                        Objects.isNull(loader) ? null : loader.getTrace(),
                        Objects.isNull(sender) ? null : sender.getTrace())
                .filter(Objects::nonNull)
                .toList();
        // Example: if the runner already holds 3 lines from an earlier test and records 2 now,
        // since(3) yields just those 2.
        int[] marks = traces.stream().mapToInt(RulesTesterTrace::size).toArray();
        // The context is filled on every call, so services given here replace any already under
        // the same keys; nothing here puts the old ones back.
        fillContext();
        try {
            if (Objects.nonNull(sender)) {
                // Set before the engine runs so the sender's records can name this message; the
                // finally block resets it to null.
                sender.setOrigin(describe(message));
            }
            new RulesEngine(context, settings, license).proceed(message);
            // The engine's trace comes first, then each service's new lines in runner, saver,
            // loader, sender order, one per line.
            StringBuilder finalTrace = new StringBuilder(message.getTrace());
            for (int i = 0; i < traces.size(); i++) {
                traces.get(i).since(marks[i]).forEach(line -> finalTrace.append(line).append('\n'));
            }
            String status = message.isBlocked() ? "Blocked: " + message.getBlockReason() : "Processed";
            return TestMessageFromMimeMessageFactory.build(status, message.getMimeMessage(), message.getSender(),
                    message.getRecipients(), finalTrace.toString());
        } catch (MessagingException | IOException e) {
            // Checked mail errors from reading the processed message are rethrown unchecked with
            // the cause kept.
            throw new IllegalStateException("The processed message cannot be read: " + e.getMessage(), e);
        } finally {
            if (Objects.nonNull(sender)) {
                sender.setOrigin(null);
            }
        }
    }

    /** A null service leaves the context's own (or the default). */
    private void fillContext() {
        context.put(IPostfixMilterSettingsProvider.class, (IPostfixMilterSettingsProvider) () -> settings);
        putIfGiven(DirectoryServiceCacheQueryService.class, directory);
        putIfGiven(ThresholdProtector.class, protector);
        putIfGiven(SendMessageService.class, sender);
        putIfGiven(ProcessRunnerService.class, runner);
        putIfGiven(AttachmentSaverService.class, saver);
        putIfGiven(AttachmentLoaderService.class, loader);
    }

    private void putIfGiven(Class<?> key, Object value) {
        if (Objects.nonNull(value)) {
            context.put(key, value);
        }
    }

    private static String describe(Message message) {
        try {
            return "the message '" + Objects.toString(message.getMimeMessage().getSubject(), "") + "'"
                    + (Objects.isNull(message.getSender()) ? "" : " from " + message.getSender().getAddress());
        } catch (MessagingException e) {
            // Used when the subject cannot be read.
            return "the tested message";
        }
    }

}
