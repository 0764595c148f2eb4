/*
 * Each call reads the current pattern lists from the settings provider in the context, so changed
 * settings apply on the next call without a new finder. A missing context, provider, settings or
 * list gives no patterns, and so -1.
 */
package msh.app.lib;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.lib.base.iface.IContext;

/**
 * Finds where quoted text starts in a body with the settings' signature position patterns; invalid ones are skipped.
 */
@Slf4j
public class SignaturePositionFinder {

    private final IContext context;

    public SignaturePositionFinder(IContext context) {
        this.context = context;
    }

    /** The earliest match of the patterns of that kind, or -1. */
    public int find(String body, boolean html) {
        if (body == null || body.isEmpty()) {
            return -1;
        }
        int earliest = -1;
        for (String regex : patterns(html)) {
            if (regex == null || regex.isBlank()) {
                continue;
            }
            try {
                // Compiled on each call; ^ and $ match at line boundaries and matching ignores
                // case.
                Matcher m = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(body);
                // Only the first match of each pattern counts; with matches at 120 and 80 from two
                // patterns, the result is 80.
                if (m.find() && (earliest < 0 || m.start() < earliest)) {
                    earliest = m.start();
                }
            } catch (PatternSyntaxException e) {
                log.warn("Skipping invalid signature position pattern {}: {}", regex, e.getDescription());
            }
        }
        return earliest;
    }

    private List<String> patterns(boolean html) {
        return Optional.ofNullable(context)
                .map(c -> c.getAs(IPostfixMilterSettingsProvider.class))
                .map(IPostfixMilterSettingsProvider::get)
                .map(IPostfixMilterSettings::getSignaturePositionPatterns)
                .map(p -> html ? p.getHtml() : p.getText())
                .orElse(List.of());
    }

}
