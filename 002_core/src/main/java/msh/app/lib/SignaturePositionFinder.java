package msh.app.lib;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.SignaturePositionPatterns;
import msh.lib.base.iface.IContext;

/**
 * Finds where the new content of a body ends, i.e. where quoted reply or forward text starts, with the signature
 * position patterns of the current settings (Java regexes, applied with MULTILINE and CASE_INSENSITIVE). An invalid
 * pattern is skipped with a warning; missing settings or patterns mean no patterns.
 */
@Slf4j
public class SignaturePositionFinder {

    private final IContext context;

    public SignaturePositionFinder(IContext context) {
        this.context = context;
    }

    /**
     * @return the index of the earliest match of the patterns of that kind, or -1 when none matches
     */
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
                Matcher m = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(body);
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
